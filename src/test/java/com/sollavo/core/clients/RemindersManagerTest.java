/*
 * Checks that adding a reminder for a show two hours ahead lists it in a new RemindersManager
 * under the show's id and schedules an AlarmManager alarm at the show's start, and that removing
 * it by that id empties the list and cancels the alarm's PendingIntent. The alarms are read
 * through Robolectric's shadow AlarmManager.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.DateHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RemindersManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The start is written as ISO 8601 through DateHelper and parsed back the same way at the
     * alarm check; two hours ahead keeps the alarm in the future.
     */
    private ShowModel futureShow() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR, 2);
        return new ShowModel(new JSONObject().put("id", "s1").put("name", "Morning Show")
                .put("startTime", DateHelper.iso8601.fromCalendar(start)));
    }

    @Test
    public void reminderIsKeptAndScheduledAtShowStart() throws Exception {
        ShowModel show = futureShow();
        new RemindersManager().addReminders(show);

        ArrayList<ShowReminderModel> reminders = new RemindersManager().getReminders();
        assertEquals(1, reminders.size());
        assertEquals("s1", reminders.get(0).getIdentifier());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time must equal the start in milliseconds, so the alarm is set with no lead
        // time before the show.
        assertEquals(DateHelper.iso8601.getCalendar(show.getStartTime()).getTimeInMillis(), alarm.triggerAtTime);
    }

    @Test
    public void removedReminderIsCancelledAndNoLongerListed() throws Exception {
        new RemindersManager().addReminders(futureShow());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm is read before removal so its PendingIntent can be checked as cancelled
        // afterwards.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        new RemindersManager().removeReminders("s1");

        assertTrue(new RemindersManager().getReminders().isEmpty());
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }
}
