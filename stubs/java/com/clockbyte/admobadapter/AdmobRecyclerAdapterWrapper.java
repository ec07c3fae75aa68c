// Stands in for clockbyte admobadapter's AdmobRecyclerAdapterWrapper: shows the wrapped adapter's rows with an ad row after the first given number of them and then after every given number (an ad is a blank placeholder: no ads are fetched here).
package com.clockbyte.admobadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class AdmobRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_AD = Integer.MIN_VALUE;

    private RecyclerViewAdapterBase mAdapter;
    private int mFirstAdIndex;
    private int mNoOfDataBetweenAds = 10;

    public AdmobRecyclerAdapterWrapper(Context context, String admobUnitId) {
    }

    public void setAdapter(RecyclerViewAdapterBase adapter) {
        mAdapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        mNoOfDataBetweenAds = noOfDataBetweenAds;
    }

    public void setFirstAdIndex(int firstAdIndex) {
        mFirstAdIndex = firstAdIndex;
    }

    // The placeholders hold no ad to release.
    public void destroyAds() {
    }

    // Ad k comes after mFirstAdIndex + k * mNoOfDataBetweenAds data rows, and only where a data row follows it.
    private int adCount() {
        int dataCount = mAdapter.getItemCount();
        if (mNoOfDataBetweenAds <= 0 || dataCount <= mFirstAdIndex) {
            return 0;
        }
        return 1 + (dataCount - 1 - mFirstAdIndex) / mNoOfDataBetweenAds;
    }

    private boolean isAd(int position) {
        int offset = position - mFirstAdIndex;
        return offset >= 0 && mNoOfDataBetweenAds > 0 && offset % (mNoOfDataBetweenAds + 1) == 0
                && offset / (mNoOfDataBetweenAds + 1) < adCount();
    }

    private int dataPosition(int position) {
        int offset = position - mFirstAdIndex;
        int adsBefore = offset < 0 ? 0 : Math.min(adCount(), offset / (mNoOfDataBetweenAds + 1) + 1);
        return position - adsBefore;
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount() + adCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isAd(position) ? VIEW_TYPE_AD : mAdapter.getItemViewType(dataPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != VIEW_TYPE_AD) {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }
        View placeholder = new View(parent.getContext());
        placeholder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(placeholder) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isAd(position)) {
            mAdapter.onBindViewHolder(holder, dataPosition(position));
        }
    }
}
