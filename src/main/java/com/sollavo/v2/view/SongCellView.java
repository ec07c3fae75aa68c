package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollavo.core.models.SongModel;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

/**
 * List row of a song: cover, title, artist and a delete button for edit mode.
 */
public class SongCellView extends FrameLayout {

    private ImageView mIvThumbnail;
    private TextView mTvTitle;
    private TextView mTvSubtitle;

    public SongCellView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.view_song_cell, this, true);
        mIvThumbnail = (ImageView) findViewById(R.id.cellThumbnailImage);
        mTvTitle = (TextView) findViewById(R.id.cellTitle);
        mTvSubtitle = (TextView) findViewById(R.id.cellSubtitle);
    }

    public void configure(SongModel song) {
        mTvTitle.setText(song.getTitle());
        mTvSubtitle.setText(song.getArtist());
        String imageUrl = song.getImageUrl();
        Picasso.with(getContext())
                .load(TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                .placeholder(R.drawable.album_cover_placeholder)
                .error(R.drawable.album_cover_placeholder)
                .into(mIvThumbnail);
    }
}
