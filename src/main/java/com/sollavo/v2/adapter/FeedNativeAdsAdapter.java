package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.clockbyte.admobadapter.AdmobRecyclerAdapterWrapper;
import com.sollavo.v2.view.FeedCardView;

/**
 * The feed with native ad rows between its cards: the first ad after the start position, then one every
 * given number of posts; the ad rows are small (news feed) or large (playlist).
 */
public class FeedNativeAdsAdapter extends AdmobRecyclerAdapterWrapper {

    private static final int SMALL_AD_HEIGHT_DP = 90;
    private static final int LARGE_AD_HEIGHT_DP = 250;

    private final float mDensity;
    private boolean mLargeAd;

    public FeedNativeAdsAdapter(Context context, String adUnitId) {
        super(context, adUnitId);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setSizeOfAd(boolean large) {
        mLargeAd = large;
    }

    public void setAdStartPosition(int position) {
        setFirstAdIndex(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (!(holder.itemView instanceof FeedCardView)) {
            holder.itemView.setMinimumHeight(Math.round((mLargeAd ? LARGE_AD_HEIGHT_DP : SMALL_AD_HEIGHT_DP) * mDensity));
        }
        return holder;
    }
}
