/*
 * Reads native ad settings from one JSON object: two unit ids and, for the activity feed and the
 * playlist, how often a native ad appears and where the first one goes. setJSONObject copies the
 * values into fields when the base constructor calls it, and the getters only return those fields.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

// Native ad units and where they go in the news feed and the playlist
public class AdsModel extends Model {

    private static final String NATIVE_UNIT_ID_KEY = "nativeUnitId";
    private static final String NATIVE_ID_LARGE_KEY = "nativeIdLarge";
    private static final String ACTIVITY_NATIVE_FREQUENCY_KEY = "activityNativeFrequency";
    private static final String ACTIVITY_NATIVE_START_POSITION_KEY = "activityNativeStartPosition";
    private static final String PLAYLIST_NATIVE_FREQUENCY_KEY = "playlistNativeFrequency";
    private static final String PLAYLIST_NATIVE_START_POSITION_KEY = "playlistNativeStartPosition";

    private String _nativeUnitId;
    private String _nativeIdLarge;
    private int _activityNativeFrequency;
    private int _activityNativeStartPosition;
    private int _playlistNativeFrequency;
    private int _playlistNativeStartPosition;

    public AdsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // Missing keys, JSON nulls and empty strings all end up as null here, so callers test for
        // null rather than for empty text.
        _nativeUnitId = nullifyIfNull(jsonObject.optString(NATIVE_UNIT_ID_KEY, null));
        _nativeIdLarge = nullifyIfNull(jsonObject.optString(NATIVE_ID_LARGE_KEY, null));
        // Each count and position falls back to 0 when the key is absent or holds no number. An
        // ads object that ClientFeaturesModel builds from an empty object therefore reads 0
        // throughout.
        _activityNativeFrequency = jsonObject.optInt(ACTIVITY_NATIVE_FREQUENCY_KEY, 0);
        _activityNativeStartPosition = jsonObject.optInt(ACTIVITY_NATIVE_START_POSITION_KEY, 0);
        _playlistNativeFrequency = jsonObject.optInt(PLAYLIST_NATIVE_FREQUENCY_KEY, 0);
        _playlistNativeStartPosition = jsonObject.optInt(PLAYLIST_NATIVE_START_POSITION_KEY, 0);
    }

    public String getNativeUnitId() {
        return _nativeUnitId;
    }

    public String getNativeIdLarge() {
        return _nativeIdLarge;
    }

    public int getActivityNativeFrequency() {
        return _activityNativeFrequency;
    }

    public int getActivityNativeStartPosition() {
        return _activityNativeStartPosition;
    }

    public int getPlaylistNativeFrequency() {
        return _playlistNativeFrequency;
    }

    public int getPlaylistNativeStartPosition() {
        return _playlistNativeStartPosition;
    }
}
