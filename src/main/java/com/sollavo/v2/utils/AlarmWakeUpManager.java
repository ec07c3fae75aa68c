/*
 * Schedules one wake-up broadcast to AlarmReceiver through AlarmManager, at a daily time stored in
 * preferences as "hours:minutes" and on optional repeat weekdays in Calendar numbering. Each
 * public setup method computes a target moment into the shared time field and calls start. start
 * builds the PendingIntent, sets an RTC_WAKEUP alarm and records in preferences that an alarm
 * exists, while stopExistsAlarm cancels it and clears that flag. Scheduling and cancelling build
 * the same Intent with request code 0, so a cancel matches the alarm last set. One shared instance
 * holds this state.
 */
package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AlarmWakeUpManager {

    PendingIntent pendingIntent;
    /**
     * Obtained once from the application context when the instance is built; the scheduling and
     * cancel paths skip their AlarmManager calls when this is null.
     */
    AlarmManager am = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
    /**
     * Target moment in epoch milliseconds for the next start; 0 until a setup method assigns it,
     * and it keeps its last value afterwards.
     */
    long time;
    public final static int PROROGUE_TIME_MINUTES = 1;
    public static String IS_REMINDER_ALARM = "is_reminder_alarm";

    private static AlarmWakeUpManager sInstance;

    /**
     * Creates the single instance lazily on the first call; later calls return the same object and
     * so share the same time and pendingIntent.
     */
    public static AlarmWakeUpManager getInstance() {
        if (sInstance == null) {
            sInstance = new AlarmWakeUpManager();
        }
        return sInstance;
    }

    private void start() {
        createPendingIntent();
        // Only a time of 0 falls back to today's stored alarm time; every public setup path
        // assigns time before calling start.
        if (time == 0) time = getCorrectAlarmTime();
        if (am != null) {
            // setExact exists from API 19 (KITKAT); older versions use set instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }
        PreferenceSettings.getInstance().setAlarmExists(true);
    }

    private void createPendingIntent() {
        Intent i = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        i.putExtra(IS_REMINDER_ALARM, false);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, and setting
        // an alarm with a matching PendingIntent replaces the earlier alarm, so repeated
        // scheduling keeps one alarm rather than stacking several.
        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createShoutDownIntent() {
        Intent i = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        i.putExtra(IS_REMINDER_ALARM, false);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating a new
        // one; AlarmManager.cancel then removes alarms whose Intent matches this one, and extras
        // are not part of that match.
        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Moves the alarm to the repeat day that follows today in the stored list, keeping the stored
     * hour and minute; returns false and schedules nothing when no repeat days are stored.
     */
    public boolean setupNextAlarmIfNeed() {
        final int currentDay;
        int nextAlarmDay;
        int delta;
        ArrayList<Integer> days = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (days.size() != 0) {
            Calendar calendar = Calendar.getInstance();
            // Starts from today at the stored alarm time, so only the day is shifted below.
            calendar.setTimeInMillis(getCorrectAlarmTime());
            Log.e("AlarmWakeUpManager", "Current alarm played at " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.getTime()));
            currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            nextAlarmDay = 0;
            // Finds today in the list and takes the entry after it, wrapping to the first. With
            // the single day [3] and today 3 the result is 3 again, which the else branch below
            // turns into a full week. If today is not in the list, nextAlarmDay stays 0.
            for (int day : days) {
                if (day == currentDay) {
                    int index = days.indexOf(day);
                    nextAlarmDay = index == days.size() - 1 ? days.get(0) : days.get(index+1);
                    break;
                }
            }
            if (nextAlarmDay > currentDay) {
                delta = nextAlarmDay - currentDay;
            } else {
                // Calendar.DAY_OF_WEEK is the field constant 7 and serves here as the week length:
                // today 6 and next day 2 give 7 - 6 + 2 = 3 days ahead, and equal days give 7.
                delta = Calendar.DAY_OF_WEEK - currentDay + nextAlarmDay;
            }
            // Adding to DAY_OF_WEEK moves the date by whole days and rolls over into the next week
            // or month as needed.
            calendar.add(Calendar.DAY_OF_WEEK, delta);
            Log.e("AlarmWakeUpManager", "Next alarm should be at " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.getTime()));
            time = calendar.getTimeInMillis();
            start();
            return true;
        }
        return false;
    }

    /**
     * Restores the alarm after a restart. If today's alarm time is still ahead, or today is not a
     * repeat day, setupAlarmWithRepeatDays picks today or the next repeat day. Otherwise today's
     * alarm has already passed on a repeat day, and setupNextAlarmIfNeed moves to the following
     * one. With no repeat days the second test is true and nothing is scheduled.
     */
    public void setupAlarmAfterBoot() {
        if (System.currentTimeMillis() < getCorrectAlarmTime()
                || !PreferenceSettings.getInstance().getRepeatAlarmDays().contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
            setupAlarmWithRepeatDays();
        } else {
            setupNextAlarmIfNeed();
        }
    }

    /**
     * Schedules a single alarm at the next occurrence of the stored time: today if that hour and
     * minute are still ahead, otherwise tomorrow. Does nothing when no alarm time is stored.
     */
    public void setupAlarm() {
        int currentHours, alarmHours, currentMinutes, alarmMinutes;
        long currentTimeInMillis, alarmTimeInMillis;
        if (getCorrectAlarmTime() == 0) return;
        Calendar calendar = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date(System.currentTimeMillis()));
        calendar.setTimeInMillis(getCorrectAlarmTime());
        Log.e("AlarmWakeUpManager", "Alarm should be at " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.getTime()));
        currentHours = calNow.get(Calendar.HOUR_OF_DAY);
        currentMinutes = calNow.get(Calendar.MINUTE);
        alarmHours = calendar.get(Calendar.HOUR_OF_DAY);
        alarmMinutes = calendar.get(Calendar.MINUTE);
        // Only hours and minutes are compared and seconds are ignored: at 07:30:40 with an alarm
        // of 07:30 both values are equal, so the alarm moves to tomorrow.
        currentTimeInMillis = TimeUnit.HOURS.toMillis(currentHours) + TimeUnit.MINUTES.toMillis(currentMinutes);
        alarmTimeInMillis = TimeUnit.HOURS.toMillis(alarmHours) + TimeUnit.MINUTES.toMillis(alarmMinutes);
        if (alarmTimeInMillis <= currentTimeInMillis) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        time = calendar.getTimeInMillis();
        start();

    }

    /**
     * Schedules the alarm for today when today is a repeat day, otherwise for the first later
     * repeat day in the week, wrapping to the earliest one. The stored hour and minute are kept,
     * and an empty list schedules nothing.
     */
    public void setupAlarmWithRepeatDays() {
        final int currentDay;
        int nextAlarmDay;
        int delta;
        ArrayList<Integer> days = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (days.size() != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getCorrectAlarmTime());
            currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            int index = days.indexOf(currentDay);
            nextAlarmDay = currentDay;
            if (index == -1) {
                // Today is not a repeat day: take the first later day, or wrap to the first one
                nextAlarmDay = days.get(0);
                // The search relies on the list being in ascending order: for today 3 and days [2,
                // 5] it picks 5.
                for (int day : days) {
                    if (day > currentDay) {
                        nextAlarmDay = day;
                        break;
                    }
                }
            }
            // >= keeps a delta of 0 when today is a repeat day. For today 3 with days [2] the
            // delta is 7 - 3 + 2 = 6 days ahead.
            if (nextAlarmDay >= currentDay) {
                delta = nextAlarmDay - currentDay;
            } else {
                delta = Calendar.DAY_OF_WEEK - currentDay + nextAlarmDay;
            }
            calendar.add(Calendar.DAY_OF_WEEK, delta);
            Log.e("AlarmWakeUpManager", "Current alarm should be at " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.getTime()));
            time = calendar.getTimeInMillis();
            start();
        }
    }

    /**
     * Builds today's date with the stored hours and minutes and zero seconds and milliseconds, so
     * "07:30" gives today at 07:30:00.000. An empty stored string returns 0, which callers treat
     * as no alarm. Otherwise the string is split on ':' and both parts must parse as integers.
     */
    private long getCorrectAlarmTime() {
        String stringAlarmTime = PreferenceSettings.getInstance().readAlarmTime();
        if (stringAlarmTime.equals("")) {
            return 0;
        }
        String[] alarmTimes = stringAlarmTime.split(":");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int alarmHours = Integer.parseInt(alarmTimes[0]);
        int alarmMinutes = Integer.parseInt(alarmTimes[1]);

        calendar.set(Calendar.HOUR_OF_DAY, alarmHours);
        calendar.set(Calendar.MINUTE, alarmMinutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Cancels the scheduled alarm; stop rebuilds the cancel PendingIntent and clears the
     * alarm-exists flag in preferences.
     */
    public void stopExistsAlarm() {
        createShoutDownIntent();
        stop();
    }

    private void stop() {
        if (am != null) {
            createShoutDownIntent();
            am.cancel(pendingIntent);
            // The flag is cleared only when AlarmManager was available.
            PreferenceSettings.getInstance().setAlarmExists(false);
        }
    }
}
