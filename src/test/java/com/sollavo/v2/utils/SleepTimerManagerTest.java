package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sollavo.core.player.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerManagerTest {

    @Test
    public void timerStopsPlaybackWhenDueUnlessCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        SleepTimerManager timer = SleepTimerManager.getInstance();
        timer.start(app, TimeUnit.MINUTES.toMillis(15));
        timer.stop(app);
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStartedService());

        timer.start(app, TimeUnit.MINUTES.toMillis(15));
        shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.MINUTES);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(timer.getRemainingTime() > 0);

        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), stop.getComponent().getClassName());
        assertEquals("com.sollavo.core.player.action.STOP", stop.getAction());
        assertEquals(0, timer.getRemainingTime());
    }
}
