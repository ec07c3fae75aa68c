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
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.DateHelper;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;

/**
 * List row of a show reminder: the show's image, name, day and time, and a delete button for edit mode.
 */
public class ShowReminderCellView extends FrameLayout {

    private ImageView mIvThumbnail;
    private TextView mTvTitle;
    private TextView mTvSubtitle;

    public ShowReminderCellView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.view_show_reminder_cell, this, true);
        mIvThumbnail = (ImageView) findViewById(R.id.cellThumbnailImage);
        mTvTitle = (TextView) findViewById(R.id.cellTitle);
        mTvSubtitle = (TextView) findViewById(R.id.cellSubtitle);
    }

    public void configure(ShowReminderModel reminder) {
        ShowModel show = reminder.getShow();
        mTvTitle.setText(show.getName());
        mTvSubtitle.setText(getStartDay(show));
        String imageUrl = show.getImageUrl();
        Picasso.with(getContext())
                .load(TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                .placeholder(R.drawable.album_cover_placeholder)
                .error(R.drawable.album_cover_placeholder)
                .into(mIvThumbnail);
    }

    private String getStartDay(ShowModel show) {
        if (show.getStartTime() != null) {
            try {
                String time = DateFormat.getTimeFormat(getContext()).format(DateHelper.iso8601.getCalendar(show.getStartTime()).getTime());
                return DateHelper.dayName(getContext(), show.getStartTime(), true) + " " + time;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return show.getDescription();
    }
}
