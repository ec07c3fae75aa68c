/*
 * Walks the sleep timer through a whole cycle on Robolectric's paused main looper, where idleFor
 * moves the clock forward so that minutes of countdown pass at once. Services the app starts are
 * read from the application's shadow in order, and each read removes one. The test first drains
 * the two services started at launch and then expects STOP only when the timer runs out. A second
 * run turns the timer on and off again and checks that nothing is started after the full duration.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.testing.AppTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.TimeUnit;

// The sleep timer: a duration is chosen, the timer counts down and at its end the playback stops; switched off, it stops nothing
@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {

    /**
     * The application's shadow is where every started service is queued.
     */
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
    public void theTimerCountsDownTheChosenDurationThenStopsThePlaybackUnlessSwitchedOff() throws Exception {
        Activity main = follow(launch(), TabsBaseActivity.class);
        // The sleep timer is opened from the main screen's menu and followed to its activity.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_sleep_timer);
        SleepTimerActivity timer = follow(main, SleepTimerActivity.class);
        TextView duration = (TextView) timer.findViewById(R.id.timer_duration_title);
        TextView countdown = (TextView) timer.findViewById(R.id.show_timer);
        Switch enabler = (Switch) timer.findViewById(R.id.switch_on_off_timer);
        assertEquals("30 minutes", duration.getText().toString());

        timer.findViewById(R.id.text_duration_container).performClick();
        // idle(0) runs the tasks already due without moving the clock, so the dialog fragment is
        // added before it is looked up.
        idle(0);
        DialogFragment dialog = (DialogFragment) timer.getSupportFragmentManager().findFragmentByTag("durationDialog");
        dialog.getDialog().findViewById(R.id.radio_15).performClick();
        idle(0);
        // Picking 15 minutes dismisses the dialog and updates the title.
        assertFalse(dialog.isAdded());
        assertEquals("15 minutes", duration.getText().toString());

        // The two services started at launch, billing and then PLAY, are read off here so that
        // later reads see only what the timer starts.
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", Shadows.shadowOf(app).getNextStartedService().getAction());
        assertEquals("com.sollavo.core.player.action.PLAY", Shadows.shadowOf(app).getNextStartedService().getAction());
        enabler.performClick();
        // The countdown becomes visible once the switch is on and time has passed.
        idle(2);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("14:59", countdown.getText().toString());
        // 2 s plus 14 minutes is 842 s, under the 900 s of 15 minutes, so no service has started
        // yet.
        idle(TimeUnit.MINUTES.toSeconds(14));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        // 60 s more brings the clock to 902 s, past the 900 s mark, and the timer sends the STOP
        // action.
        idle(60);
        assertEquals("com.sollavo.core.player.action.STOP", Shadows.shadowOf(app).getNextStartedService().getAction());
        // At its end the timer switches itself off and hides its countdown.
        assertFalse(enabler.isChecked());
        assertEquals(View.GONE, countdown.getVisibility());

        // The timer is on for 60 s and then switched off. 20 more minutes takes the clock far past
        // the 15 minute duration, and no service is started.
        enabler.performClick();
        idle(60);
        enabler.performClick();
        idle(TimeUnit.MINUTES.toSeconds(20));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertFalse(enabler.isChecked());
    }

    private static void idle(long seconds) {
        // Moves the main looper's clock forward and runs each task that falls due within that
        // time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }
}
