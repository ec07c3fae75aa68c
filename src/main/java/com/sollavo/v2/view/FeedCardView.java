package com.sollavo.v2.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.sollavo.core.models.PostModel;

/**
 * Card of a news feed / playlist post: a HeroView showing the post's image (at its ratio), title,
 * subtitle and, for a song, its favourite mark.
 */
public class FeedCardView extends FrameLayout {

    private HeroView mHeroView;

    public FeedCardView(Context context) {
        super(context);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mHeroView = new HeroView(context);
        addView(mHeroView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public HeroView getHeroView() {
        return mHeroView;
    }

    public void setDetails(PostModel post) {
        mHeroView.setPost(post);
    }
}
