package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;

/**
 * List row of a show: image, name, start time (or description) and a delete button for edit mode.
 */
public class ShowCellView extends FrameLayout {

    private ImageView mIvThumbnail;
    private TextView mTvTitle;
    private TextView mTvSubtitle;

    public ShowCellView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.view_show_cell, this, true);
        mIvThumbnail = (ImageView) findViewById(R.id.cellThumbnailImage);
        mTvTitle = (TextView) findViewById(R.id.cellTitle);
        mTvSubtitle = (TextView) findViewById(R.id.cellSubtitle);
    }

    public void configure(ShowModel show) {
        mTvTitle.setText(show.getName());
        mTvSubtitle.setText(getStartTime(show));
        String imageUrl = show.getImageUrl();
        Picasso.with(getContext())
                .load(TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                .placeholder(R.drawable.album_cover_placeholder)
                .error(R.drawable.album_cover_placeholder)
                .into(mIvThumbnail);
    }

    protected String getStartTime(ShowModel show) {
        if (show.getStartTime() != null) {
            try {
                return DateFormat.getTimeFormat(getContext()).format(DateHelper.iso8601.getCalendar(show.getStartTime()).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return show.getDescription();
    }
}
