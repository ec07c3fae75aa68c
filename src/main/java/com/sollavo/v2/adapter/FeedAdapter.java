/*
 * Shows a list of posts as full-width cards: setFeed copies the posts into the adapter's own list
 * and refreshes, onCreateItemView builds a FeedCardView, and onBindViewHolder fills the card and
 * attaches a click handler that reports the post and its position to the registered listener.
 */
package com.sollavo.v2.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.view.FeedCardView;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerViewAdapterBase {

    /**
     * The adapter owns this copy of the feed, so later changes to the caller's list don't reach it
     * until setFeed is called again.
     */
    private final List<PostModel> mDataSet = new ArrayList<>();
    private OnFeedItemClickListener mListener;

    /**
     * A null feed clears the list and leaves zero items.
     */
    public void setFeed(List<PostModel> feed) {
        mDataSet.clear();
        if(feed != null) {
            mDataSet.addAll(feed);
        }
        notifyDataSetChanged();
    }

    public void setOnFeedItemClickListener(OnFeedItemClickListener l) {
        mListener = l;
    }

    @Override
    public PostModel getItem(int position){
        return mDataSet.get(position);
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        final FeedCardView feedCardView = new FeedCardView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        feedCardView.setLayoutParams(params);
        return feedCardView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PostModel details = getItem(position);
        ((FeedCardView)holder.itemView).getHeroView().hideChooserViewIfVisible();
        ((FeedCardView)holder.itemView).setDetails(details);

		// The position is captured at bind time, so a click reports the post found at that index
		// in the current list.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					mListener.onFeedItemClick(getItem(position), position);
				}
			}
		});
	}

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }





	public interface OnFeedItemClickListener {
        void onFeedItemClick(PostModel post, int position);
    }

    /**
     * This holder reads the position at click time through getAdapterPosition instead of capturing
     * it when the row is bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(FeedCardView itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        int pos = getAdapterPosition();
                        mListener.onFeedItemClick(getItem(pos), pos);
					}
                }
            });
        }
    }
}
