/*
 * Holds one song read from a JSON object: title, artist, image URL, click URL and video id. Each
 * is read as an optional string and returned unchanged by its getter.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SongModel extends Model {

    private static final String SONG_TITLE_KEY = "title";
    private static final String SONG_ARTIST_KEY = "artist";
    private static final String SONG_IMAGE_URL_KEY = "imageUrl";
    private static final String SONG_CLICK_URL_KEY = "clickUrl";
    private static final String SONG_VIDEO_ID_KEY = "videoId";

    private String _title;
    private String _artist;
    private String _imageUrl;
    private String _clickUrl;
    private String _videoId;

    public SongModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // optString with a null fallback gives null for an absent key, and the value then passes
        // through nullifyIfNull before it is stored. The four fields below follow the same
        // pattern.
        _title = nullifyIfNull(jsonObject.optString(SONG_TITLE_KEY, null));
        _artist = nullifyIfNull(jsonObject.optString(SONG_ARTIST_KEY, null));
        _imageUrl = nullifyIfNull(jsonObject.optString(SONG_IMAGE_URL_KEY, null));
        _clickUrl = nullifyIfNull(jsonObject.optString(SONG_CLICK_URL_KEY, null));
        _videoId = nullifyIfNull(jsonObject.optString(SONG_VIDEO_ID_KEY, null));
    }

    public String getTitle() {
        return _title;
    }

    public String getArtist() {
        return _artist;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    /**
     * These getters spell URL and ID in capitals, unlike getImageUrl, so callers must use the
     * names as they stand.
     */
    public String getClickURL() {
        return _clickUrl;
    }

    public String getVideoID() {
        return _videoId;
    }
}
