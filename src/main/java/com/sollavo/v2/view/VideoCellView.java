package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.core.models.PostModel;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

/**
 * List row of a video or podcast post: thumbnail, title and subtitle.
 */
public class VideoCellView extends FrameLayout {

    private ImageView mIvThumbnail;
    private TextView mTvTitle;
    private TextView mTvSubtitle;

    public VideoCellView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.view_video_cell, this, true);
        mIvThumbnail = (ImageView) findViewById(R.id.videoCellThumbnailImage);
        mTvTitle = (TextView) findViewById(R.id.cellTitle);
        mTvSubtitle = (TextView) findViewById(R.id.cellSubtitle);
    }

    public void configure(PostModel post) {
        mTvTitle.setText(post.getTitle());
        mTvSubtitle.setText(post.getSubtitle());
        String imageUrl = post.getImageUrl();
        Picasso.with(getContext())
                .load(TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                .placeholder(R.drawable.album_cover_placeholder)
                .error(R.drawable.album_cover_placeholder)
                .into(mIvThumbnail);
    }
}
