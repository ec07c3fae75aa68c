/*
 * Reads and writes the app's private SharedPreferences files by name. A list of strings is stored
 * as the text of one JSON array under a single key.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class PreferencesHelper {

    public static SharedPreferences getPreferences(String name) {
        return SollavoApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // A string array is kept as a JSON array; null when the key is not set
    public static ArrayList<String> getStringArrayPref(SharedPreferences preferences, String key) {
        // A missing key gives null, which tells "never set" apart from a stored empty list.
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        ArrayList<String> strings = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.logE("Failed to read string array " + key, e);
        }
        return strings;
    }

    public static void setStringArrayPref(SharedPreferences preferences, String key, ArrayList<String> strings) {
        // commit writes synchronously on the calling thread, so the value is stored when this
        // returns. The new text replaces any list stored under the key before.
        preferences.edit().putString(key, new JSONArray(strings).toString()).commit();
    }
}
