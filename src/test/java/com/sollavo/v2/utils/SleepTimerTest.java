package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    @Test
    public void ticksEachSecondThenFinishes() {
        final List<Long> ticks = new ArrayList<>();
        final boolean[] finished = {false};
        new SleepTimer(TimeUnit.SECONDS.toMillis(3), new SleepTimer.OnTimerListener() {
            @Override public void onTimerTick(long millisRemaining) { ticks.add(millisRemaining); }
            @Override public void onTimerFinish() { finished[0] = true; }
        }).start();

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(false, finished[0]);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(finished[0]);
        assertTrue(ticks.size() >= 3);
    }
}
