/*
 * Reads and writes the app's user settings in the default SharedPreferences of the application
 * context: the alarm's time, duration, volume, on/off state and repeat days, the sleep timer
 * values, a last position and some launch flags. One lazily created instance serves all callers.
 * Every call fetches the preferences afresh, so the object holds no state of its own. Writes use
 * apply, so a read right after sees the new value while saving to disk happens in the background.
 * Missing keys read as defaults: an empty string, zero, false, 30 minutes, or the current music
 * volume.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;

public class PreferenceSettings {

    private static final String ALARM_TIME_KEY = "alarm_time";
    private static final String ALARM_DURATION_KEY = "alarm_duration";
    private static final String ALARM_VOLUME_KEY = "alarm_volume";
    private static final String ALARM_EXISTS_KEY = "alarm_exists";
    private static final String REPEAT_ALARM_DAYS_KEY = "repeat_alarm_days";
    private static final String TIMER_DURATION_KEY = "timer_duration";
    private static final String END_TIMER_TIME_KEY = "end_timer_time";
    private static final String TICK_TIME_KEY = "tick_time";
    private static final String LAST_POSITION_KEY = "last_position";
    private static final String ACTIVITY_LAUNCHED_KEY = "activity_launched";
    private static final String SUCCESS_LOAD_TAB_ACTIVITY_KEY = "success_load_tab_activity";
    private static final String SUBS_TOKEN_KEY = "subs_token";

    private static final int DEFAULT_TIMER_DURATION = 30;

    private static PreferenceSettings sInstance;

    public static PreferenceSettings getInstance() {
        // Created on the first call; later calls return the same object.
        if (sInstance == null) {
            sInstance = new PreferenceSettings();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        // Uses the application context, so callers pass no activity context for these reads and
        // writes.
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext());
    }

    // Alarm time as "HH:mm", "" when not set
    public String readAlarmTime() {
        return getPreferences().getString(ALARM_TIME_KEY, "");
    }

    public void writeAlarmTime(String time) {
        getPreferences().edit().putString(ALARM_TIME_KEY, time).apply();
    }

    // Alarm duration in milliseconds, 0 when not set
    public long readAlarmDuration() {
        return getPreferences().getLong(ALARM_DURATION_KEY, 0);
    }

    public void writeAlarmDuration(long duration) {
        getPreferences().edit().putLong(ALARM_DURATION_KEY, duration).apply();
    }

    // Music stream volume for the alarm; the current volume when not set
    public int readAlarmVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The default is read at call time, so an unset alarm volume follows the music stream's
        // current level.
        return getPreferences().getInt(ALARM_VOLUME_KEY, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void writeAlarmVolume(int volume) {
        getPreferences().edit().putInt(ALARM_VOLUME_KEY, volume).apply();
    }

    public boolean isAlarmExists() {
        return getPreferences().getBoolean(ALARM_EXISTS_KEY, false);
    }

    public void setAlarmExists(boolean exists) {
        getPreferences().edit().putBoolean(ALARM_EXISTS_KEY, exists).apply();
    }

    // Days of week (Calendar.SUNDAY..Calendar.SATURDAY), as a comma separated list
    public ArrayList<Integer> getRepeatAlarmDays() {
        ArrayList<Integer> days = new ArrayList<Integer>();
        // An empty value splits into one empty piece, which is skipped, giving an empty list;
        // "2,4" gives [2, 4]. A non-numeric piece makes Integer.valueOf throw
        // NumberFormatException.
        String string = getPreferences().getString(REPEAT_ALARM_DAYS_KEY, "");
        for (String day : string.split(",")) {
            if (!day.isEmpty()) {
                days.add(Integer.valueOf(day));
            }
        }
        return days;
    }

    public void setRepeatAlarmDays(ArrayList<Integer> days) {
        StringBuilder string = new StringBuilder();
        for (Integer day : days) {
            // Commas go only between days: [2, 4, 6] is stored as "2,4,6", and an empty list as
            // "", which reads back as an empty list.
            if (string.length() > 0) {
                string.append(',');
            }
            string.append(day);
        }
        getPreferences().edit().putString(REPEAT_ALARM_DAYS_KEY, string.toString()).apply();
    }

    // Sleep timer duration in minutes
    public int getTimerDuration() {
        // 30 minutes when no duration has been saved.
        return getPreferences().getInt(TIMER_DURATION_KEY, DEFAULT_TIMER_DURATION);
    }

    public void setTimerDuration(int minutes) {
        getPreferences().edit().putInt(TIMER_DURATION_KEY, minutes).apply();
    }

    public void writeEndTimerTime(long time) {
        getPreferences().edit().putLong(END_TIMER_TIME_KEY, time).apply();
    }

    public void writeTickTime(int time) {
        getPreferences().edit().putInt(TICK_TIME_KEY, time).apply();
    }

    public int getLastPosition() {
        return getPreferences().getInt(LAST_POSITION_KEY, 0);
    }

    public void setLastPosition(int position) {
        getPreferences().edit().putInt(LAST_POSITION_KEY, position).apply();
    }

    public boolean isActivityLaunched() {
        return getPreferences().getBoolean(ACTIVITY_LAUNCHED_KEY, false);
    }

    public void setActivityIsLaunched(boolean launched) {
        getPreferences().edit().putBoolean(ACTIVITY_LAUNCHED_KEY, launched).apply();
    }

    public void setSuccessLoadTabActivity(boolean success) {
        getPreferences().edit().putBoolean(SUCCESS_LOAD_TAB_ACTIVITY_KEY, success).apply();
    }

    public void setSubsToken(String token) {
        getPreferences().edit().putString(SUBS_TOKEN_KEY, token).apply();
    }
}
