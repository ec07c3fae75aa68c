/*
 * Schedules reminders through AlarmManagerWrapper and checks them against the shadow alarm and
 * notification managers. The first test fires the scheduled alarm by hand and follows the
 * notification's tap intent. The second schedules a passed time and a coming time under one id,
 * then reads back the stored dates.
 */
package com.sollavo.core.utils.reminders;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.start;
import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

// A show reminder: at the show's start its alarm posts a notification with the show's name; a tap opens the app
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
    }

    @After
    public void stopServers() {
        AppTesting.stopServers();
    }

    @Test
    public void aReminderPostsItsNotificationAtTheShowStartAndItsTapOpensTheApp() throws Exception {
        // Times are set relative to now, so the tests do not depend on the clock's value.
        Calendar showStart = Calendar.getInstance();
        showStart.add(Calendar.HOUR, 2);
        new AlarmManagerWrapper().scheduleAlarm("morning-show", showStart, "Morning Show", "With Ana");

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must be set for the exact millisecond of the show start, not earlier.
        assertEquals(showStart.getTimeInMillis(), alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        // Idling the main looper runs the work the fired alarm queued, so the notification exists
        // before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Morning Show", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("With Ana", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap's saved intent, started as an activity, must lead on to the main screen.
        follow(start(Shadows.shadowOf(notification.contentIntent).getSavedIntent()), TabsBaseActivity.class);
    }

    // A reminder kept for a time that has passed and one to come: only the one to come is left
    @Test
    public void theDatesLeftAfterACleanupAreOnlyThoseToCome() throws Exception {
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.HOUR, -2);
        Calendar coming = Calendar.getInstance();
        coming.add(Calendar.HOUR, 2);
        AlarmManagerWrapper wrapper = new AlarmManagerWrapper();
        // Both dates go under the same id, so the reminder holds two times for one show.
        wrapper.scheduleAlarm("morning-show", passed, "Morning Show", null);
        wrapper.scheduleAlarm("morning-show", coming, "Morning Show", null);

        // Dates are compared in the iso8601 text that DateHelper produces, so the passed one must
        // be gone from the list the call returns with true.
        List<String> comingOnly = Arrays.asList(DateHelper.iso8601.fromCalendar(coming));
        assertEquals(comingOnly, wrapper.getAlarmDates("morning-show", true));
    }
}
