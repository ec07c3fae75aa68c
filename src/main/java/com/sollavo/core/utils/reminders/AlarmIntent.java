/*
 * Carries a reminder's identifier string and ISO 8601 time as extras on an explicit intent for
 * AlarmReceiver. Intent equality is redefined on those two extras alone.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Extention of an Android Intent to bundle the JSON representation of a query, which is used
 * by the AlarmManagerWrapper to know which query is related to the Android Intent.
 */
public class AlarmIntent extends Intent {

    /* Constants: */
    public static final String ALARM_JSON_KEY = "REMINDER_JSON_KEY";
    public static final String ALARM_TIME_KEY = "REMINDER_TIME_KEY";
    public static final String TITLE_KEY      = "TITLE_KEY";
    public static final String MESSAGE_KEY    = "MESSAGE_KEY";

    /* Override: */
    @Override
    public boolean filterEquals(Intent other) {
        Log.d("BJ", "into filterEquals");
        boolean isEqual = false;
        // The class check is exact, so a plain Intent or a subclass never matches, whatever its
        // extras.
        if (other.getClass() == getClass()) {
            String otherReminderJSON = other.getStringExtra(ALARM_JSON_KEY);
            String otherReminderTime = other.getStringExtra(ALARM_TIME_KEY);
            String thisReminderJSON = getStringExtra(ALARM_JSON_KEY);
            String thisReminderTime = getStringExtra(ALARM_TIME_KEY);
            // Both pairs must be present and equal, so the intents differ if either side lacks the
            // JSON or time extra, even when both lack it; action, data and categories are not
            // compared.
            if (thisReminderJSON != null && otherReminderJSON != null && thisReminderTime != null && otherReminderTime != null &&
                    thisReminderJSON.equals(otherReminderJSON) && thisReminderTime.equals(otherReminderTime)) {
                isEqual = true;
            } else {
                isEqual = false;
            }
        }
        Log.d("BJ", "filterEquals isEqual=" + isEqual);
        return isEqual;
    }

    /* Init: */
    public AlarmIntent(Context context, String jsonString, String iso8601TimeString) {
        // The component is fixed to AlarmReceiver, and AlarmManagerWrapper passes its identifier
        // in as jsonString.
        super(context, AlarmReceiver.class);
        putExtra(ALARM_JSON_KEY, jsonString);
        putExtra(ALARM_TIME_KEY, iso8601TimeString);
    }
}
