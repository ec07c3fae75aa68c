package com.sollavo.v2.view;

import android.content.Context;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.DateHelper;

/**
 * List row of a show reminder: the show's image, name, day and time, and a delete button for edit mode.
 */
public class ShowReminderCellView extends ShowCellView {

    public ShowReminderCellView(Context context) {
        super(context);
    }

    public void configure(ShowReminderModel reminder) {
        configure(reminder.getShow());
    }

    @Override
    protected String getStartTime(ShowModel show) {
        String time = super.getStartTime(show);
        // the day before the time; a show without a readable start shows its description
        return time == show.getDescription() ? time : DateHelper.dayName(getContext(), show.getStartTime(), true) + " " + time;
    }
}
