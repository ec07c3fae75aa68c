package com.sollavo.v2.utils;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.sollavo.core.player.SleepTimerService;
import com.sollavo.core.utils.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the sleep timer's task, which SleepTimerService runs when the time is up to stop the playback.
 */
public class SleepTimerManager {

    private static final String TASK_TAG = "taskTimer";

    private static SleepTimerManager sInstance;

    private long mEndTime;

    public static synchronized SleepTimerManager getInstance() {
        if (sInstance == null) {
            sInstance = new SleepTimerManager();
        }
        return sInstance;
    }

    public void start(Context context, long time) {
        mEndTime = SystemClock.elapsedRealtime() + time;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time);
        OneoffTask task = new OneoffTask.Builder()
                .setService(SleepTimerService.class)
                .setTag(TASK_TAG)
                .setExecutionWindow(seconds, seconds + 1)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
        Logger.logD("Sleep timer set for " + seconds + " s");
    }

    public void stop(Context context) {
        mEndTime = 0;
        GcmNetworkManager.getInstance(context).cancelTask(TASK_TAG, SleepTimerService.class);
        Logger.logD("Sleep timer cancelled");
    }

    public long getRemainingTime() {
        long remaining = mEndTime - SystemClock.elapsedRealtime();
        return remaining > 0 ? remaining : 0;
    }
}
