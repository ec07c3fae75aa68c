package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * Favourite mark of a show or song (hidden without one). A tap opens a chooser (like / unlike); the choice goes to the FavoritesManager.
 */
public class LikeView extends LinearLayout implements View.OnClickListener {

    private ImageView mIvState;
    private LinearLayout mChooserView;
    private ImageView mIvLike;
    private ImageView mIvUnlike;

    private ShowModel mShow;
    private SongModel mSong;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mChooserView = new LinearLayout(context);
        mChooserView.setVisibility(View.GONE);
        mIvLike = addImage(mChooserView, android.R.drawable.btn_star_big_on);
        mIvUnlike = addImage(mChooserView, android.R.drawable.btn_star_big_off);
        addView(mChooserView);
        mIvState = addImage(this, android.R.drawable.btn_star_big_off);
    }

    private ImageView addImage(LinearLayout parent, int resId) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(resId);
        image.setOnClickListener(this);
        parent.addView(image);
        return image;
    }

    public void setShow(ShowModel show) {
        mShow = show;
        mSong = null;
        refreshState();
    }

    public void setSong(SongModel song) {
        mSong = song;
        mShow = null;
        refreshState();
    }

    public void hideChooserViewIfVisible() {
        if (mChooserView.getVisibility() == View.VISIBLE) {
            mChooserView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mIvState) {
            mChooserView.setVisibility(mChooserView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        Rating rating = (v == mIvLike) ? Rating.LIKE : Rating.UNLIKE;
        if (mShow != null) {
            FavoritesManager.getInstance().manage(mShow, rating);
        } else if (mSong != null) {
            FavoritesManager.getInstance().manage(mSong, rating);
        }
        mChooserView.setVisibility(View.GONE);
        refreshState();
    }

    private void refreshState() {
        setVisibility(mShow != null || mSong != null ? View.VISIBLE : View.INVISIBLE);
        boolean liked = (mShow != null && FavoritesManager.getInstance().getLikedShows().contains(mShow))
                || (mSong != null && FavoritesManager.getInstance().getLikedSongs().contains(mSong));
        mIvState.setImageResource(liked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }
}
