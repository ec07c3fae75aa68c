// Stands in for Google Play services' GcmTaskService: the service whose onRunTask GcmNetworkManager calls when a task is due.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        // Always null here, unlike Play services, which returns a binder for its task intents.
        return null;
    }

    void attach(Context context) {
        attachBaseContext(context);
    }
}
