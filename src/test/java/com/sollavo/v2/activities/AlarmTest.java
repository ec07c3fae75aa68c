package com.sollavo.v2.activities;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.start;
import static com.sollavo.testing.AppTesting.text;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The alarm: set in its settings screen, going off at its time (playing the station, snooze, stop), re-armed after a reboot
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system AlarmManager, fetched again in setUp for each test.
     */
    private ShadowAlarmManager alarms;
    /**
     * Set by each lastPlayback() call to the last started service intent, so a test can read the
     * extras of the command it has just checked.
     */
    private Intent lastPlayback;

    @Before
    public void setUp() throws Exception {
        // Besides the servers, this resets the app's singletons and ends activities left by
        // earlier tests, so each test starts as a new process would.
        AppTesting.startServers();
        // AlarmWakeUpManager's singleton is not among those startServers resets; nulling it makes
        // getInstance build a fresh one for this test.
        Field instance = AlarmWakeUpManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        AppTesting.stopServers();
    }

    @Test
    public void settingTheAlarmArmsItOnTheNextChosenDayAndSwitchingItOffDisarmsIt() throws Exception {
        Activity main = follow(launch(), TabsBaseActivity.class);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_alarm_settings);
        AlarmSettingsActivity settings = follow(main, AlarmSettingsActivity.class);

        settings.findViewById(R.id.alarm_time_container).performClick();
        // The time picker is the newest dialog; its positive button commits 07:30.
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        pickDuration(settings, 2, 30);
        // On the second opening the hours picker shows 2, which is not 0, so pickDuration first
        // asserts that the dialog reopened on 2:30.
        pickDuration(settings, 2, 30); // the dialog opens on the duration chosen

        settings.findViewById(R.id.alarm_volume_container).performClick();
        // The volume dialog is a DialogFragment, found by its tag once the looper has committed
        // it.
        Dialog volume = dialog(settings, "volume_dialog");
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(6);
        volume.findViewById(R.id.volume_dialog_positive).performClick();

        tickDays(settings, 1, 2); // Monday, Tuesday
        tickDays(settings, 2, 3); // a change of mind: not Tuesday but Wednesday

        // text() puts each visible non-empty TextView on its own line, so "\nMon,Wed\n" matches
        // only a whole label.
        String text = text(settings.getWindow().getDecorView());
        assertTrue(text, text.contains("07:30\n"));
        // 2 hours 30 minutes is shown in minutes: 150.
        assertTrue(text, text.contains("150 min\n"));
        // The percentage is integer arithmetic on the seekbar value and the stream's maximum; with
        // a maximum of 15, 600 / 15 gives "40%".
        assertTrue(text, text.contains(6 * 100 / maxVolume() + "%\n"));
        assertTrue(text, text.contains("\nMon,Wed\n"));

        settings.findViewById(R.id.button_apply_alarm).performClick();
        assertTrue(settings.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With fromDay 0, today counts if it is Monday or Wednesday and 07:30 is still ahead;
        // otherwise it is the next Monday or Wednesday.
        assertEquals(nextAlarm(7, 30, 0, Calendar.MONDAY, Calendar.WEDNESDAY), alarm.triggerAtTime);

        // A fresh settings screen must read back what apply saved.
        settings = (AlarmSettingsActivity) start(new Intent(main, AlarmSettingsActivity.class));
        text = text(settings.getWindow().getDecorView());
        assertTrue(text, text.contains("07:30\n") && text.contains("150 min\n") && text.contains("\nMon,Wed\n"));
        tickDays(settings, 5); // Friday too, then cancel: the alarm keeps its days
        // Cancel finishes without saving, so Friday is dropped.
        settings.findViewById(R.id.button_cancel_alarm).performClick();
        assertTrue(settings.isFinishing());
        settings = (AlarmSettingsActivity) start(new Intent(main, AlarmSettingsActivity.class));
        text = text(settings.getWindow().getDecorView());
        assertTrue(text, text.contains("\nMon,Wed\n"));
        // Toggling the alarm off and applying must leave no alarm scheduled.
        settings.findViewById(R.id.alarm_on_off_container).performClick();
        assertTrue(text(settings.getWindow().getDecorView()).contains("Alarm is off"));
        settings.findViewById(R.id.button_apply_alarm).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void afterTheDurationDialogIsCancelledTheAlarmKeepsTheDurationShown() {
        // Stored before the screen opens, so the subtext starts from 30 minutes.
        PreferenceSettings.getInstance().writeAlarmDuration(TimeUnit.MINUTES.toMillis(30));
        Activity settings = start(new Intent(app, AlarmSettingsActivity.class));
        settings.findViewById(R.id.alarm_duration_container).performClick();
        // The negative button closes the duration dialog without a choice; after apply, the
        // subtext and the saved duration must still agree.
        ShadowDialog.getLatestDialog().findViewById(R.id.time_dialog_negative).performClick();
        String shown = ((TextView) settings.findViewById(R.id.alarm_duration_subtext)).getText().toString();
        settings.findViewById(R.id.button_apply_alarm).performClick();
        assertEquals(shown, TimeUnit.MILLISECONDS.toMinutes(PreferenceSettings.getInstance().readAlarmDuration()) + " min");
    }

    @Test
    public void theAlarmPlaysTheStationAtItsVolumeSnoozesThenStopsAndIsArmedForTheNextChosenDay() throws Exception {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Two days after today, wrapping the week: Friday (6) gives 7 % 7 + 1 = 1, Sunday;
        // Saturday (7) gives 8 % 7 + 1 = 2, Monday. It is never today or tomorrow.
        int later = (today + 1) % 7 + 1;
        PreferenceSettings settings = PreferenceSettings.getInstance();
        settings.writeAlarmTime("06:15");
        settings.writeAlarmDuration(TimeUnit.MINUTES.toMillis(10));
        settings.writeAlarmVolume(4);
        settings.setRepeatAlarmDays(new ArrayList<>(Arrays.asList(Math.min(today, later), Math.max(today, later))));
        // Arms the alarm from the stored settings alone, without the settings screen.
        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();

        // Firing delivers the alarm's pending intent; idling lets the app react and start the
        // alarm screen, whose intent is then taken from the started activities.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        final AlarmActivity alarm = screen.get();
        // The station answers on network threads, so this waits until PLAY is the last command and
        // the playing songs have loaded.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return "PLAY".equals(lastPlayback()) && SollavoDataStore.getInstance().getPlayingSongs() != null; }
        });
        // One more idle so the screen shows the loaded song title.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // lastPlayback was set by the final check in the wait above.
        assertEquals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl(), lastPlayback.getStringExtra("STREAM_URL_KEY"));
        assertEquals(SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong().getTitle(),
                ((TextView) alarm.findViewById(R.id.default_station_name)).getText().toString());
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // fromDay 1 skips today, and tomorrow is not chosen, so the next trigger is 06:15 on the
        // later day.
        assertEquals(nextAlarm(6, 15, 1, today, later), alarms.peekNextScheduledAlarm().triggerAtTime);

        TextView snooze = (TextView) alarm.findViewById(R.id.alarm_button_prorogue);
        // Snooze stops playback at once.
        snooze.performClick();
        assertEquals("STOP", lastPlayback());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("Snoozed: 00:59", snooze.getText().toString());
        // The countdown must go on across the restart, and playback must stay stopped.
        screen.pause().stop().restart().resume(); // the screen goes off and on: still snoozed
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("STOP", lastPlayback());
        assertEquals("Snoozed: 00:58", snooze.getText().toString());
        // Once the snooze minute has run out, playback resumes and the label goes back to Snooze.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertEquals("PLAY", lastPlayback());
        assertEquals("Snooze", snooze.getText().toString());

        // Eleven minutes pass the 10-minute duration written above, so playback stops and snooze
        // is disabled.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.MINUTES);
        assertEquals("STOP", lastPlayback());
        assertFalse(snooze.isEnabled());
        screen.pause().stop().restart().resume(); // and again: the alarm stays over
        // A restarted screen must not start the finished alarm again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.MINUTES);
        assertEquals("STOP", lastPlayback());

        // Closing ends the alarm screen and leads on to the main screen.
        alarm.findViewById(R.id.close_alarm).performClick();
        assertTrue(alarm.isFinishing());
        follow(alarm, TabsBaseActivity.class);
    }

    @Test
    public void aSnoozedAlarmLeftWithBackDoesNotPlayAgain() throws Exception {
        PreferenceSettings.getInstance().writeAlarmTime("06:15");
        PreferenceSettings.getInstance().writeAlarmDuration(TimeUnit.MINUTES.toMillis(10));
        AlarmWakeUpManager.getInstance().setupAlarm();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return "PLAY".equals(lastPlayback()); }
        });
        // Snooze, then leave with back and destroy the screen while it is still snoozed.
        screen.get().findViewById(R.id.alarm_button_prorogue).performClick();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // Two minutes run past the snooze; the last command must still be STOP.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertEquals("STOP", lastPlayback());
    }

    @Test
    public void whenTheStationDoesNotAnswerAsTheAlarmGoesOffItPlaysOnceTheStationAnswers() throws Exception {
        // Kept so the station can be restarted on the same port the app's settings point to.
        String url = StationServer.baseUrl();
        StationServer.stop();
        PreferenceSettings.getInstance().writeAlarmTime("06:15");
        PreferenceSettings.getInstance().writeAlarmDuration(TimeUnit.MINUTES.toMillis(10));
        AlarmWakeUpManager.getInstance().setupAlarm();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // AppTesting.start records the activity, so newProcess ends it in a later test.
        start(Shadows.shadowOf(app).getNextStartedActivity());
        // Real time for the failing request's network thread; the idle after it delivers the
        // outcome.
        Thread.sleep(500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Null means no playback command was sent at all.
        assertNull(lastPlayback());

        // The regex keeps the digits between the last colon and the trailing slash: a URL ending
        // ":8080/" gives 8080.
        StationServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1")));
        // Thirty seconds of app clock let any retry scheduled on the main looper come due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return "PLAY".equals(lastPlayback()); }
        });
    }

    @Test
    public void afterARebootTheAlarmIsArmedAgainOnItsNextChosenDay() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The chosen day is never today, so the alarm cannot fall on today.
        int day = today == Calendar.MONDAY ? Calendar.TUESDAY : Calendar.MONDAY;
        PreferenceSettings.getInstance().writeAlarmTime("00:00"); // passed today
        PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<>(Arrays.asList(day)));
        // Stored as an existing alarm, so there is one to re-arm.
        PreferenceSettings.getInstance().setAlarmExists(true);

        // The broadcast goes to the app's registered receivers; the idle runs them.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Counted from tomorrow on: the next chosen day at 00:00.
        assertEquals(nextAlarm(0, 0, 1, day), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    /**
     * Opens the duration dialog and sets its pickers; when the hours picker is not 0 it first
     * asserts the dialog shows hours:minutes already, while an opening on 0 hours skips that
     * check.
     */
    private void pickDuration(Activity settings, int hours, int minutes) {
        settings.findViewById(R.id.alarm_duration_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker hoursPicker = (NumberPicker) dialog.findViewById(R.id.npHours);
        NumberPicker minutesPicker = (NumberPicker) dialog.findViewById(R.id.npMinutes);
        if (hoursPicker.getValue() != 0) {
            assertEquals(hours + ":" + minutes, hoursPicker.getValue() + ":" + minutesPicker.getValue());
        }
        hoursPicker.setValue(hours);
        minutesPicker.setValue(minutes);
        dialog.findViewById(R.id.time_dialog_positive).performClick();
    }

    /**
     * Each position is a row of the repeat dialog's list; each click toggles that day, the idle
     * after it lets the list update, and the positive button saves.
     */
    private void tickDays(Activity settings, int... positions) {
        settings.findViewById(R.id.alarm_repeat_container).performClick();
        Dialog dialog = dialog(settings, "repeat_dialog");
        ListView days = (ListView) dialog.findViewById(R.id.days_repeat_holder);
        for (int position : positions) {
            days.performItemClick(days.getChildAt(position), position, position);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        dialog.findViewById(R.id.repeat_dialog_positive).performClick();
    }

    /**
     * Idling first executes the pending fragment transaction that shows the dialog, so
     * findFragmentByTag can find it.
     */
    private static Dialog dialog(Activity activity, String tag) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private int maxVolume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // The action of the last command sent to the playback service
    private String lastPlayback() {
        // Every service started since the test began, in order; only the last one counts.
        List<Intent> started = Shadows.shadowOf(app).getAllStartedServices();
        lastPlayback = started.isEmpty() ? null : started.get(started.size() - 1);
        // The action without its package prefix, such as "PLAY" or "STOP".
        return lastPlayback == null ? null : lastPlayback.getAction().replace("com.sollavo.core.player.action.", "");
    }

    // The first time at hours:minutes, from the day fromDay days ahead on, that is on one of the days and still to come
    private static long nextAlarm(int hours, int minutes, int fromDay, Integer... days) {
        // Today at hours:minutes:00.000, moved fromDay days ahead, then one day at a time until it
        // is strictly after now and its weekday is among days; called on a Tuesday at 08:00 with
        // 7:30, 0, Monday and Wednesday, it passes Tuesday and returns Wednesday 07:30.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hours);
        time.set(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.DAY_OF_MONTH, fromDay);
        // days is Integer..., so contains compares the boxed weekday.
        while (time.getTimeInMillis() <= System.currentTimeMillis() || !Arrays.asList(days).contains(time.get(Calendar.DAY_OF_WEEK))) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time.getTimeInMillis();
    }
}
