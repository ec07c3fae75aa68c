/*
 * Flattens a list of sections into one row sequence, each section a header followed by its items.
 * getPositionInSection maps a flat position back to a section and item index. The view-type choice
 * and the binding both go through it, so headers and items stay in step. Subclasses fill the
 * header and cell views.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.v2.view.ShowCellView;

import java.util.ArrayList;

/**
 * Flat list of sections: each section is a header row (TextView) followed by its item rows (ShowCellView).
 * Subclasses fill the rows through getSectionView and getItemView.
 */
public abstract class SectionsListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    private final Context mContext;
    private ArrayList<ArrayList<Object>> mSections = new ArrayList<>();

    public SectionsListViewAdapter(Context context) {
        mContext = context;
    }

    public abstract void getItemView(Object item, ShowCellView cell);

    public abstract void getSectionView(int sectionIndex, TextView header);

    /**
     * The list is taken by reference and nothing is notified; call notifyDataSetChanged after
     * setting or changing it.
     */
    public void setSections(ArrayList<ArrayList<Object>> sections) {
        mSections = sections;
    }

    @Override
    public int getItemCount() {
        // Each section counts its items plus one header, so an empty section still shows a header:
        // sizes [2, 0, 3] give 3 + 1 + 4 = 8 rows.
        int count = 0;
        for (ArrayList<Object> section : mSections) {
            count += section.size() + 1;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getPositionInSection(position)[1] < 0 ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION) {
            TextView header = new TextView(mContext);
            // 8dp vertically and 16dp horizontally, converted to pixels with the screen density.
            int padding = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
            header.setPadding(2 * padding, padding, 2 * padding, padding);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(header) { };
        }
        return new RecyclerView.ViewHolder(new ShowCellView(mContext)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] index = getPositionInSection(position);
        if (index[1] < 0) {
            getSectionView(index[0], (TextView) holder.itemView);
        } else {
            getItemView(mSections.get(index[0]).get(index[1]), (ShowCellView) holder.itemView);
        }
    }

    /** {section, item in the section}; the item is -1 for the section's header row. */
    private int[] getPositionInSection(int position) {
        int start = 0;
        // Walks the sections in order, so each lookup takes time linear in the section count. With
        // sizes [2, 0, 3], position 3 falls in section 1 at offset 0 and gives {1, -1}, its
        // header; position 5 falls in section 2 at offset 1 and gives {2, 0}.
        for (int section = 0; section < mSections.size(); section++) {
            int size = mSections.get(section).size() + 1;
            if (position < start + size) {
                return new int[]{section, position - start - 1};
            }
            start += size;
        }
        // Reached only for a position at or beyond getItemCount.
        throw new IndexOutOfBoundsException("No row " + position + " in " + getItemCount());
    }
}
