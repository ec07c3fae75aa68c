/*
 * Binds FAQ entries into list rows and filters them by a search string. The constructor keeps the
 * caller's list as the live one, which is also the list handed to ArrayAdapter, and copies it into
 * allItems as the full set. filter clears and refills the live list from that copy and notifies
 * the list, and getView styles each row by its isFeatured flag and position.
 */
package com.lorrino.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrino.R;
import com.lorrino.network.model.response.DataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FAQListAdapter extends ArrayAdapter<DataInfo> {

    private static final String TAG = FAQListAdapter.class.getSimpleName();
    /**
     * Live list shown by the adapter; filter empties and refills this very object, so the caller's
     * list changes with every search.
     */
    private List<DataInfo> items;
    /**
     * Snapshot of the entries at construction, the source every filter call rebuilds from; later
     * edits to the caller's list do not reach it.
     */
    private List<DataInfo> allItems;
    private Activity activity;

    /**
     * Filled once in the constructor so getView can turn dp sizes into pixels.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private int mainColor;
    private int subColor;
    private int headColor;
    /**
     * Decides whether the first row shows its divider, which then separates it from the search
     * header.
     */
    private boolean isSearchShow;

    public FAQListAdapter(Activity activity, int viewResourceId, List<DataInfo> items, int mainColor, int subColor, int headColor, boolean isSearchShow){
        super(activity, viewResourceId, items);
        this.activity = activity;
        this.items = items;
        this.mainColor = mainColor;
        this.subColor = subColor;
        this.headColor = headColor;
        this.isSearchShow = isSearchShow;
        allItems = new ArrayList<DataInfo>();
        allItems.addAll(items);
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public int getCount() {
        // Counts the live, filtered list, so the list view shows only the current matches.
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // New rows are inflated and their child views cached in a ViewHolder tag; recycled rows
        // reuse the tag, so every row setting below is reapplied on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.li_item_faq, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.txt_item_title);
            viewHolder.description = (TextView) convertView.findViewById(R.id.txt_item_description);
            viewHolder.background = (LinearLayout) convertView.findViewById(R.id.lt_item);
            viewHolder.divider = convertView.findViewById(R.id.v_divider);
            viewHolder.wholeItemBackground = (LinearLayout) convertView.findViewById(R.id.lt_whole_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(items.get(position).title);
        viewHolder.description.setText(items.get(position).subTitle);
        viewHolder.title.setTextColor(headColor);
        viewHolder.description.setTextColor(subColor);
        viewHolder.divider.setBackgroundColor(mainColor);
        // Featured rows (isFeatured == 1) get a mainColor outline 3 dp wide and 25 dp padding on
        // white; at density 2.0 that is a 6 px stroke and 50 px padding. Other rows reset padding
        // and background so a recycled featured row loses its styling.
        if (items.get(position).isFeatured == 1) {
            GradientDrawable background = (GradientDrawable) activity.getResources().getDrawable(R.drawable.li_item_favorite);
            if (background != null) {
                background.setStroke((int)(3 * displayMetrics.density), mainColor);
            }
            int padding = (int)(25 * displayMetrics.density);
            viewHolder.background.setPadding(padding, padding, padding, padding);
            viewHolder.background.setBackgroundDrawable(background);
            viewHolder.wholeItemBackground.setBackgroundColor(Color.WHITE);
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.background.setBackgroundDrawable(null);
            viewHolder.background.setPadding(0, 0, 0, 0);
            viewHolder.wholeItemBackground.setBackgroundColor(Color.parseColor("#EEEEEE"));
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        // Overrides the divider choice above for row 0: visible only when the search header is
        // shown.
        if (position == 0) {
            viewHolder.divider.setVisibility(isSearchShow ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    /**
     * An empty string restores every entry; otherwise an entry stays if its title, description or
     * subtitle contains the text, ignoring case in the default locale. For example "pay" keeps an
     * entry titled "Payment options".
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) {
            items.addAll(allItems);
        } else {
            for (DataInfo di : allItems) {
                if (di.title.toLowerCase(Locale.getDefault()).contains(charText) || di.description.toLowerCase(Locale.getDefault()).contains(charText) || di.subTitle.toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add(di);
                }
            }
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView title;
        TextView description;
        LinearLayout background;
        LinearLayout wholeItemBackground;
        View divider;
    }
}
