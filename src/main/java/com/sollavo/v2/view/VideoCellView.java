package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.models.PostModel;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

/**
 * List row of a video or podcast post: thumbnail at the post's image ratio, title and subtitle.
 */
public class VideoCellView extends LinearLayout {

    private static final float DEFAULT_IMAGE_RATIO = 1.7777778f;

    private RatioImageView mIvThumbnail;
    private TextView mTvTitle;
    private TextView mTvSubtitle;

    public VideoCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.view_video_cell, this, true);
        mIvThumbnail = (RatioImageView) findViewById(R.id.videoCellThumbnailImage);
        mTvTitle = (TextView) findViewById(R.id.videoCellTitle);
        mTvSubtitle = (TextView) findViewById(R.id.videoCellSubtitle);
    }

    public void configure(PostModel post) {
        mTvTitle.setText(post.getTitle());
        mTvSubtitle.setText(post.getSubtitle());
        mIvThumbnail.setImageRatio((float) post.getImageRatio(DEFAULT_IMAGE_RATIO));
        String imageUrl = post.getImageUrl();
        Picasso.with(getContext())
                .load(TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                .placeholder(R.drawable.album_cover_placeholder)
                .error(R.drawable.album_cover_placeholder)
                .into(mIvThumbnail);
    }
}
