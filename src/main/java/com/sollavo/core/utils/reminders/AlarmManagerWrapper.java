package com.sollavo.core.utils.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Wraps the Android AlarmManager to add query-based API.  It also persists all alarms until their
 * scheduled time has passed or until the alarm and its scheduled notification are removed.
 */
public class AlarmManagerWrapper {

    /* Constants: */
    private static final String DATES_KEY_SUFFIX = "-dates";
    private static final String SERIALIZATION_PREFIX = "alarm_manager_wrapper_";

    /* Members: */
    AlarmManager _alarmManager;

    /* Init: */
    public AlarmManagerWrapper() {
        _alarmManager = (AlarmManager)SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    /* Methods: */
    public void scheduleAlarm(String identifier, Calendar time, String title, String message) {
        // Create a pending intent that associates itself with the identifier and ISO 8601 date
        // (used as the key into the alarms dictionary):
        String dateString = DateHelper.iso8601.fromCalendar(time);
        PendingIntent pendingIntent = getPendingIntent(identifier, dateString, false, title, message);
        // Since API 19, set() lets the system defer delivery to batch alarms.
        _alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        // Save the ISO 8601 date string for this identifier:
        persistAlarm(identifier, time);
    }

    private void persistAlarm(String identifier, Calendar time) {
        // Get this alarm's scheduled times:
        SharedPreferences preferences = getPreferences();
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        ArrayList<String> dateStringsOriginal = PreferencesHelper.getStringArrayPref(preferences, modelDatesKey);
        ArrayList<String> dateStrings;
        if (dateStringsOriginal != null) {
            // Working on a copy leaves the helper's returned list untouched.
            dateStrings = new ArrayList<String>(dateStringsOriginal);
        } else {
            dateStrings = new ArrayList<String>();
        }
        // Add the ISO 8601 date and save back to preferences:
        dateStrings.add(DateHelper.iso8601.fromCalendar(time));
        PreferencesHelper.setStringArrayPref(preferences, modelDatesKey, dateStrings);
    }

    /**
     * Returns null when nothing is stored. With cleanup, dates not after now are dropped, and so
     * are unparsable ones. For example, [yesterday, tomorrow] returns [tomorrow] and stores it
     * back.
     */
    public ArrayList<String> getAlarmDates(String identifier, boolean cleanup) {
        ArrayList<String> dates = null;
        SharedPreferences preferences = getPreferences();
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        dates = PreferencesHelper.getStringArrayPref(preferences, modelDatesKey);
        if (dates != null && cleanup) {
            // Only return dates that are in the future:
            Calendar now = GregorianCalendar.getInstance();
            ArrayList<String> newDates = new ArrayList<String>();
            for (String dateString : dates) {
                try {
                    Calendar date = DateHelper.iso8601.getCalendar(dateString);
                    if (date.after(now)) {
                        newDates.add(dateString);
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
            // Preferences are rewritten only when something was dropped.
            if (newDates.size() != dates.size()) {
                // Set only if the lists are different:
                if (newDates.size() == 0) {
                    // There are no dates, so remove them from the preferences:
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.remove(modelDatesKey);
                    preferencesEditor.commit();
                    // null rather than an empty list, the same as when no key exists.
                    dates = null; // Nothing to return!
                } else {
                    PreferencesHelper.setStringArrayPref(preferences, modelDatesKey, newDates);
                    dates = newDates;
                }
            }
        }
        return dates;
    }

    public void removeAlarms(String identifier) {
        // The dates rebuild each PendingIntent, so cancelling must happen before the key is
        // removed.
        cancelPendingIntents(identifier);
        // Now that all pending intents are taken care of, it is safe to remove them from the
        // preferences store:
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        preferencesEditor.remove(modelDatesKey);
        preferencesEditor.commit();
    }

    private void cancelPendingIntents(String identifier) {
        // To cancel an alarm the pending intent must be fully recreated so that the system
        // recognizes it and can then cancel it:
        ArrayList<String> alarmDates = getAlarmDates(identifier, false);
        if (alarmDates != null) {
            for (String dateString : alarmDates) {
                // Cancel the pending intent it we find one:
                PendingIntent pendingIntent = getPendingIntent(identifier, dateString, true, null, null);
                if (pendingIntent != null) {
                    // Tell the alarm not to bother anymore:
                    pendingIntent.cancel();
                }
            }
        }
    }

    private SharedPreferences getPreferences() {
        return PreferencesHelper.getPreferences(SERIALIZATION_PREFIX + "alarms");
    }

    private PendingIntent getPendingIntent(String identifier, String time, boolean noCreate, String title, String message) {
        Context context = SollavoApplication.getAppContext();
        AlarmIntent intent = new AlarmIntent(context, identifier, time);
        if (title != null) {
            intent.putExtra(AlarmIntent.TITLE_KEY, title);
        }
        if (message != null) {
            intent.putExtra(AlarmIntent.MESSAGE_KEY, message);
        }
        intent.putExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, true);
        // Identity is the request code plus the intent; title and message extras play no part.
        // That lets the intent be recreated without them to cancel it. Example: identifier "a" and
        // time T give the hash of "a^T".
        int requestCode = (identifier + "^" + time).hashCode();
        // FLAG_ONE_SHOT lets the intent be sent only once.
        return PendingIntent.getBroadcast(context, requestCode, intent, noCreate ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT);
    }
}
