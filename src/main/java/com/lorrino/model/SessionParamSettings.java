/*
 * Holds session configuration flags and timeouts with their defaults, read through getters. Only
 * the two timeout setters validate their input; the other setters store whatever they are given.
 */
package com.lorrino.model;

import android.util.Log;

public class SessionParamSettings {

    private static final String TAG = SessionParamSettings.class.getSimpleName();

    /**
     * Defaults apply until a setter is called: version "1.0", offline mode off, 15000 for both
     * timeouts, and the disable and production flags false.
     */
    private String onLaunchVersion = "1.0";
    private boolean isOfflineMode = false;
    private int connectionTimeout = 15000;
    private int imageDownloadTimeout = 15000;
    private boolean isDisabledOnLaunch;
    private boolean isOnTimeoutDisableOnLaunch;
    private boolean inProduction = false;

    public String getOnLaunchVersion() {
        return onLaunchVersion;
    }

    public boolean isOfflineMode() {
        return isOfflineMode;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getImageDownloadTimeout() {
        return imageDownloadTimeout;
    }

    public boolean isDisabledOnLaunch() {
        return isDisabledOnLaunch;
    }

    public boolean isOnTimeoutDisableOnLaunch() {
        return isOnTimeoutDisableOnLaunch;
    }

    public void setOnTimeoutDisableOnLaunch(boolean onTimeoutDisableOnLaunch) {
        isOnTimeoutDisableOnLaunch = onTimeoutDisableOnLaunch;
    }

    public void setOnLaunchVersion(String onLaunchVersion) {
        this.onLaunchVersion = onLaunchVersion;
    }

    public void setOfflineMode(boolean offlineMode) {
        isOfflineMode = offlineMode;
    }

    /**
     * Any value of 1 or less, including zero and negatives, is replaced by 15000, which the log
     * message calls 15 seconds; e.g. 0 becomes 15000, while 2 is kept as is.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        if (connectionTimeout <= 1) {
            Log.e(TAG, "Connection timeout should be greater than 1. Setting connectiontimeout to default = 15 seconds");
            connectionTimeout = 15000;
        }
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Uses the same rule as the connection timeout: -5 or 1 become 15000, while 500 stays 500.
     */
    public void setImageDownloadTimeout(int imageDownloadTimeout) {
        if (imageDownloadTimeout <= 1) {
            Log.e(TAG, "Image download timeout should be greater than 1. Setting imagedownload timeout to default = 15 seconds");
            imageDownloadTimeout = 15000;
        }
        this.imageDownloadTimeout = imageDownloadTimeout;
    }

    public void setDisabledOnLaunch(boolean disabledOnLaunch) {
        isDisabledOnLaunch = disabledOnLaunch;
    }

    public boolean isInProduction() {
        return inProduction;
    }

    public void setInProduction(boolean inProduction) {
        this.inProduction = inProduction;
    }

}
