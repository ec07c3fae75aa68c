/*
 * Adapts a list of pages to one-line rows for the side menu, each showing the page's caption. The
 * list is held by reference, and getPages hands back that same list.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavo.core.models.PageModel;

import java.util.List;

/**
 * Rows of the side menu (drawer): one caption per page.
 */
public class DrawerMenuAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<PageModel> mPages;

    public DrawerMenuAdapter(Context context, List<PageModel> pages) {
        mContext = context;
        mPages = pages;
    }

    public List<PageModel> getPages() {
        return mPages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public PageModel getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position, so ids shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row can be cast directly because the inflated framework layout's root is a
        // TextView.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        row.setText(mPages.get(position).getCaption(mContext));
        return row;
    }
}
