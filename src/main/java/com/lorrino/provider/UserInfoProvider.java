/*
 * Gathers device and app facts on demand: each getter queries the platform (package manager,
 * battery broadcast, storage stats, system settings, audio and connectivity services) when it is
 * called and caches nothing. The only state is the preferences file opened in the constructor,
 * which holds the version string that saveOldVersion writes and getOldAppVersion and isFirstLaunch
 * read. A caller comparing versions must read getOldAppVersion before calling saveOldVersion,
 * because the save overwrites it with the running version.
 */
package com.lorrino.provider;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorrino.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and the app that go to the server, and the app version seen on the
 * last run (kept in the "LorrinoUserInfo" preferences; none saved yet means a first launch).
 */
class UserInfoProvider {

    private static final String TAG = UserInfoProvider.class.getSimpleName();

    private static final String PREFS = "LorrinoUserInfo";
    private static final String OLD_APP_VERSION_PREFS_KEY = "OldAppVersion";

    private Context context;
    private SharedPreferences prefs;

    UserInfoProvider(Context context) {
        this.context = context;
        // The preferences come from the application context, so the same named file is used
        // whichever context is passed in; the passed context itself is kept for every other call.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String getOldAppVersion() {
        return prefs.getString(OLD_APP_VERSION_PREFS_KEY, null);
    }

    boolean isFirstLaunch() {
        return getOldAppVersion() == null;
    }

    /**
     * commit writes synchronously, so the version is stored before this returns, and isFirstLaunch
     * turns false from then on as long as the version name was not null.
     */
    void saveOldVersion() {
        prefs.edit().putString(OLD_APP_VERSION_PREFS_KEY, getVersionName()).commit();
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package info not found for " + context.getPackageName());
            // An empty PackageInfo stands in for a missing package, so getVersionName yields null
            // and getVersionCode yields "0" instead of either one throwing.
            return new PackageInfo();
        }
    }

    String getVersionName() {
        return getPackageInfo().versionName;
    }

    String getVersionCode() {
        return String.valueOf(getPackageInfo().versionCode);
    }

    String getAppBundleIdentifier() {
        return context.getPackageName();
    }

    boolean isInstalledFromGooglePlay(String packageName) {
        // True only when the installer recorded for the given package is exactly
        // com.android.vending; a null installer gives false.
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(packageName));
    }

    String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private Intent getBatteryStatus() {
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing to anything, or null if that broadcast has not been sent.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    int getBatteryLevel() {
        Intent battery = getBatteryStatus();
        // -1 means unknown: there is no battery Intent, or the scale is missing or zero, and this
        // check also keeps the division below from dividing by zero.
        if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0) <= 0) {
            return -1;
        }
        // Integer division turns the level into a whole percentage, e.g. level 3 on scale 4 gives
        // 300 / 4 = 75.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
    }

    boolean isPowerCableConnected() {
        Intent battery = getBatteryStatus();
        // EXTRA_PLUGGED is 0 on battery and nonzero for any power source, so every source counts
        // as connected.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    String getDeviceBrandName() {
        return Build.BRAND;
    }

    String getDeviceModel() {
        return Build.MODEL;
    }

    boolean isDeviceRooted() {
        return Utils.findBinary("su");
    }

    long getFreeInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Casting to long before multiplying keeps large volumes from overflowing int, e.g.
        // 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is above the int maximum.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    String getTotalStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // This is the same product as the free space but over all blocks, and it is returned as a
        // decimal string of bytes.
        return String.valueOf((long) stat.getBlockCount() * stat.getBlockSize());
    }

    boolean isHeadphonesPluggedIn() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    List<String> getInstalledAppsList() {
        List<String> apps = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            apps.add(info.packageName);
        }
        return apps;
    }

    String getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The platform's type name is returned only while the active network is connected;
        // otherwise the result is the literal none.
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }

    int getScreenBrightness() {
        // -1 when the brightness setting cannot be read.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    String getResolution() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height in pixels joined by x, e.g. 1080x1920.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
