package com.sollavo.v2.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake (screen on) from the moment the alarm fires until the alarm screen is up.
 */
public class WakeLocker {

    private static final String TAG = "Sollavo:WakeLocker";

    private static WakeLocker sInstance;

    private PowerManager.WakeLock mWakeLock;

    public static synchronized WakeLocker getInstance() {
        if (sInstance == null) {
            sInstance = new WakeLocker();
        }
        return sInstance;
    }

    public synchronized void acquire(Context context) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, TAG);
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    public synchronized void release() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
