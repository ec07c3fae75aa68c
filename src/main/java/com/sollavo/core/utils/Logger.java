/*
 * Thin wrappers over android.util.Log that put every message under the single tag "Sollavo", so
 * all of the app's log lines can be filtered together. The overloads that take a Throwable add its
 * stack trace to the entry.
 */
package com.sollavo.core.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logD(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void logI(String message) {
        Log.i(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }

    public static void logW(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
