// Stands in for clockbyte admobadapter's RecyclerViewAdapterBase: a RecyclerView adapter whose subclass creates each row's view (onCreateItemView) and binds it.
package com.clockbyte.admobadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerViewAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract Object getItem(int position);

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(onCreateItemView(parent, viewType)) {
        };
    }
}
