/*
 * Persists liked shows and songs as two string arrays in a dedicated preferences file, one JSON
 * string per model. Reading parses each stored string into a JSONObject and then into a model,
 * logging and skipping any that fail. manage reads the current list, edits it in memory and writes
 * the whole list back. Serialization goes through the model's Parcel form, so toJSONString depends
 * on each model writing its JSON as the first parcel entry.
 */
package com.sollavo.core.clients;

import android.content.SharedPreferences;
import android.os.Parcel;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The songs and shows the user liked, kept on the device as the models' JSON.
 */
public class FavoritesManager {

    private static final String PREFERENCES_NAME = "favorites_manager";
    private static final String LIKED_SHOWS_KEY = "liked_shows";
    private static final String LIKED_SONGS_KEY = "liked_songs";

    private static FavoritesManager sInstance;

    public static synchronized FavoritesManager getInstance() {
        if (sInstance == null) {
            sInstance = new FavoritesManager();
        }
        return sInstance;
    }

    public ArrayList<ShowModel> getLikedShows() {
        ArrayList<ShowModel> shows = new ArrayList<ShowModel>();
        for (JSONObject json : read(LIKED_SHOWS_KEY)) {
            try {
                shows.add(new ShowModel(json));
            } catch (JSONException ex) {
                Logger.logE("Failed to read a liked show", ex);
            }
        }
        return shows;
    }

    public ArrayList<SongModel> getLikedSongs() {
        ArrayList<SongModel> songs = new ArrayList<SongModel>();
        for (JSONObject json : read(LIKED_SONGS_KEY)) {
            try {
                songs.add(new SongModel(json));
            } catch (JSONException ex) {
                Logger.logE("Failed to read a liked song", ex);
            }
        }
        return songs;
    }

    public void manage(ShowModel show, Rating rating) {
        ArrayList<ShowModel> shows = getLikedShows();
        // remove drops an equal entry if there is one, so liking an item again moves it to the end
        // instead of duplicating it; any rating other than UNLIKE keeps the item.
        shows.remove(show);
        if (rating != Rating.UNLIKE) {
            shows.add(show);
        }
        // The list was rebuilt through getLikedShows, so stored entries that failed to parse are
        // not carried over and disappear on this write.
        write(LIKED_SHOWS_KEY, shows);
    }

    public void manage(SongModel song, Rating rating) {
        ArrayList<SongModel> songs = getLikedSongs();
        songs.remove(song);
        if (rating != Rating.UNLIKE) {
            songs.add(song);
        }
        write(LIKED_SONGS_KEY, songs);
    }

    private ArrayList<JSONObject> read(String key) {
        ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
        // When no array is stored this is null, and the method then returns an empty list.
        ArrayList<String> strings = PreferencesHelper.getStringArrayPref(getPreferences(), key);
        if (strings != null) {
            for (String string : strings) {
                try {
                    jsons.add(new JSONObject(string));
                } catch (JSONException ex) {
                    Logger.logE("Failed to read a favorite", ex);
                }
            }
        }
        return jsons;
    }

    private void write(String key, ArrayList<? extends Model> models) {
        ArrayList<String> strings = new ArrayList<String>();
        for (Model model : models) {
            strings.add(toJSONString(model));
        }
        PreferencesHelper.setStringArrayPref(getPreferences(), key, strings);
    }

    private SharedPreferences getPreferences() {
        return PreferencesHelper.getPreferences(PREFERENCES_NAME);
    }

    // A model travels in a parcel as its JSON, written first
    static String toJSONString(Model model) {
        Parcel parcel = Parcel.obtain();
        try {
            model.writeToParcel(parcel, 0);
            // Writing leaves the data position at the end; rewinding to 0 is what lets readString
            // return the first entry written.
            parcel.setDataPosition(0);
            return parcel.readString();
        } finally {
            // Recycling in finally returns the parcel to the pool even when writeToParcel throws.
            parcel.recycle();
        }
    }
}
