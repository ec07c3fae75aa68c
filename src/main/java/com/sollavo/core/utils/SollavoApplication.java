/*
 * Keeps the application context in a static field, set in onCreate, for code that has no context
 * at hand. getAppContext returns null until onCreate has run.
 */
package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

public class SollavoApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public void activityStarted() {
        Logger.logD("SollavoApplication: activity started");
    }
}
