// Stands in for Google Play services' GcmNetworkManager: a one-off task runs its GcmTaskService's onRunTask on the main looper when its execution window opens.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Runnable> sPending = new ConcurrentHashMap<String, Runnable>();

    private final Context mContext;

    private GcmNetworkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    // A task scheduled again under the same tag and service replaces the pending one.
    public void schedule(final OneoffTask task) {
        final String key = task.mService.getName() + "/" + task.mTag;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                sPending.remove(key);
                GcmTaskService service;
                try {
                    service = task.mService.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                service.attach(mContext);
                service.onRunTask(new TaskParams(task.mTag));
            }
        };
        cancelTask(task.mTag, task.mService);
        sPending.put(key, run);
        sHandler.postDelayed(run, task.mWindowStartSeconds * 1000);
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Runnable run = sPending.remove(service.getName() + "/" + tag);
        if (run != null) {
            sHandler.removeCallbacks(run);
        }
    }
}
