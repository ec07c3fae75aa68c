/*
 * Keeps only the first entry of the songs array as the current song, plus the isLive flag; the
 * rest of the array stays only in the stored JSON.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The songs played on the station, the current one first
public class PlayingSongsModel extends Model {

    private static final String SONGS_KEY = "songs";
    private static final String IS_LIVE_KEY = "isLive";

    private SongModel _currentSong;
    private boolean _isLive;

    public PlayingSongsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        JSONArray songs = jsonObject.optJSONArray(SONGS_KEY);
        // A missing or empty songs array leaves the current song null; a first entry that is not
        // an object throws.
        _currentSong = (songs != null && songs.length() > 0) ? new SongModel(songs.getJSONObject(0)) : null;
        _isLive = jsonObject.optBoolean(IS_LIVE_KEY, false);
    }

    public SongModel getCurrentSong() {
        return _currentSong;
    }

    public boolean getIsLive() {
        return _isLive;
    }
}
