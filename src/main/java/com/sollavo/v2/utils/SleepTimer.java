/*
 * Counts down with a tick each second and forwards every tick and the finish to an
 * OnTimerListener, which must be non-null.
 */
package com.sollavo.v2.utils;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

public class SleepTimer extends CountDownTimer {

    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(1);
    OnTimerListener listener;


    public SleepTimer(long totalMilliseconds, OnTimerListener listener) {
        // One interval is added to the duration, so a 60 000 ms request runs for 61 000 ms.
        super((totalMilliseconds + INTERVAL), INTERVAL);
        this.listener = listener;
    }


    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTimerTick(millisUntilFinished);
    }


    @Override
    public void onFinish() {
        listener.onTimerFinish();
    }

    public interface OnTimerListener {
        void onTimerTick(long millisRemaining);
        void onTimerFinish();
    }
}
