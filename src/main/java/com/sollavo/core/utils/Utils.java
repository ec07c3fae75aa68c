/*
 * Static helpers for the network state and the app's version name, all read through the context
 * kept by SollavoApplication. The class also holds a location that other code sets.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    private static Location sCurrentLocation;

    public static void setCurrentLocation(Location location) {
        sCurrentLocation = location;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, and both callers check for that.
        return manager.getActiveNetworkInfo();
    }

    public static boolean areWeWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // True only for a connected Wi-Fi network. A Wi-Fi network that is still connecting gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // "WIFI", "MOBILE", ... or "NONE"
    public static String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // getTypeName gives names such as "WIFI" or "MOBILE", and "NONE" covers both no network
        // and one that is not connected.
        return (info != null && info.isConnected()) ? info.getTypeName() : "NONE";
    }

    public static String getVersionName() {
        Context context = SollavoApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package info cannot be found, the failure is logged and the method returns
            // an empty string.
            Logger.logE("Failed to read the version name", e);
            return "";
        }
    }
}
