/*
 * Turns a show into a stored reminder. The show is serialized to JSON and given an id if it has
 * none, then wrapped in a ShowReminderModel whose identifier links the stored entry to its alarm.
 * Entries are a string array in the reminders_manager preferences and are parsed again on every
 * lookup. A single optional listener hears whether each addReminders call succeeded, and
 * getReminders prunes entries whose alarm dates are no longer found.
 */
package com.sollavo.core.clients;

import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.core.utils.reminders.AlarmManagerWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The user's show reminders: each one is an alarm at the show's start, scheduled and kept by AlarmManagerWrapper,
 * and the show's JSON kept here so the reminders can be listed until their time has passed.
 */
public class RemindersManager {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    private static final String PREFERENCES_NAME = "reminders_manager";
    private static final String REMINDERS_KEY = "reminders";
    private static final String REMINDER_ID_KEY = "id";

    private static RemindersManager sInstance;

    private final AlarmManagerWrapper _alarmManagerWrapper = new AlarmManagerWrapper();
    /**
     * Only one listener is held at a time: setting a new one replaces the old one, and null clears
     * it.
     */
    private Listener _listener;

    public static synchronized RemindersManager getInstance() {
        if (sInstance == null) {
            sInstance = new RemindersManager();
        }
        return sInstance;
    }

    public void setOnScheduleReadyListener(Listener listener) {
        _listener = listener;
    }

    /** Reminds the user of the show when it starts. */
    public void addReminders(ShowModel show) {
        try {
            JSONObject json = new JSONObject(FavoritesManager.toJSONString(show));
            if (json.optString(REMINDER_ID_KEY, "").isEmpty()) {
                // The fallback id joins the name and start time with ^, e.g. a show named Jazz
                // with start time T gets Jazz^T.
                json.put(REMINDER_ID_KEY, show.getName() + "^" + show.getStartTime());
            }
            ShowReminderModel reminder = new ShowReminderModel(json);
            String identifier = reminder.getIdentifier();
            ArrayList<String> reminders = getStoredReminders();
            // Adding the same reminder twice schedules nothing new, but the listener still hears
            // onScheduleLoaded.
            if (indexOf(reminders, identifier) < 0) {
                // The start time is parsed before anything is stored, so an unparseable time
                // leaves neither an alarm nor an entry.
                Calendar time = DateHelper.iso8601.getCalendar(show.getStartTime());
                _alarmManagerWrapper.scheduleAlarm(identifier, time, show.getName(), show.getSummary());
                reminders.add(json.toString());
                PreferencesHelper.setStringArrayPref(getPreferences(), REMINDERS_KEY, reminders);
            }
            if (_listener != null) {
                _listener.onScheduleLoaded();
            }
        } catch (JSONException | ParseException ex) {
            Logger.logE("Failed to set a reminder for " + show.getName(), ex);
            if (_listener != null) {
                _listener.onScheduleLoadFailed();
            }
        }
    }

    /** The reminders whose alarm is still to come; the others are dropped. */
    public ArrayList<ShowReminderModel> getReminders() {
        ArrayList<ShowReminderModel> result = new ArrayList<ShowReminderModel>();
        ArrayList<String> reminders = getStoredReminders();
        ArrayList<String> kept = new ArrayList<String>();
        for (String string : reminders) {
            try {
                ShowReminderModel reminder = new ShowReminderModel(new JSONObject(string));
                // Entries whose identifier yields no alarm dates are left out of both the result
                // and the rewritten list.
                if (_alarmManagerWrapper.getAlarmDates(reminder.getIdentifier(), true) != null) {
                    result.add(reminder);
                    kept.add(string);
                }
            } catch (JSONException ex) {
                Logger.logE("Failed to read a reminder", ex);
            }
        }
        // The preferences are rewritten only when something was dropped, and that includes entries
        // that failed to parse, because those never reach kept.
        if (kept.size() != reminders.size()) {
            PreferencesHelper.setStringArrayPref(getPreferences(), REMINDERS_KEY, kept);
        }
        return result;
    }

    public void removeReminders(String identifier) {
        // The alarms are removed even when no stored entry matches.
        _alarmManagerWrapper.removeAlarms(identifier);
        ArrayList<String> reminders = getStoredReminders();
        int index = indexOf(reminders, identifier);
        if (index >= 0) {
            // Only the first entry with this identifier is removed.
            reminders.remove(index);
            PreferencesHelper.setStringArrayPref(getPreferences(), REMINDERS_KEY, reminders);
        }
    }

    private ArrayList<String> getStoredReminders() {
        ArrayList<String> reminders = PreferencesHelper.getStringArrayPref(getPreferences(), REMINDERS_KEY);
        return reminders != null ? reminders : new ArrayList<String>();
    }

    /**
     * Every entry is parsed again; entries that fail to parse are logged and skipped, and the
     * result is -1 when nothing matches.
     */
    private static int indexOf(ArrayList<String> reminders, String identifier) {
        for (int i = 0; i < reminders.size(); i++) {
            try {
                if (identifier.equals(new ShowReminderModel(new JSONObject(reminders.get(i))).getIdentifier())) {
                    return i;
                }
            } catch (JSONException ex) {
                Logger.logE("Failed to read a reminder", ex);
            }
        }
        return -1;
    }

    private SharedPreferences getPreferences() {
        return PreferencesHelper.getPreferences(PREFERENCES_NAME);
    }
}
