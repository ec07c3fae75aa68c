/*
 * Parses one feed post: text fields, a link, an image with its size, an optional nested show and
 * song, and a continuous-play flag. Strings become null when absent or empty. The type is kept as
 * text and mapped to Type only when asked, so posts of other kinds still load. Nested show and
 * song objects are parsed into ShowModel and SongModel.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PostModel extends Model {

    private static final String POST_TYPE_KEY = "type";
    private static final String POST_TITLE_KEY = "title";
    private static final String POST_SUBTITLE_KEY = "subtitle";
    private static final String POST_SUMMARY_KEY = "summary";
    private static final String POST_CLICK_URL_KEY = "clickUrl";
    private static final String POST_IMAGE_URL_KEY = "imageUrl";
    private static final String POST_IMAGE_WIDTH_KEY = "imageWidth";
    private static final String POST_IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String POST_SHOW_KEY = "show";
    private static final String POST_SONG_KEY = "song";
    private static final String POST_CONTINUOUS_PLAY_KEY = "continuousPlay";

    public enum Type {
        SONG("song"),
        VIDEO("video");

        private final String stringValue;

        Type(String stringValue) {
            this.stringValue = stringValue;
        }
    }

    private String _type;
    private String _title;
    private String _subtitle;
    private String _summary;
    private String _clickUrl;
    private String _imageUrl;
    /**
     * Image size as sent, 0 when absent; only its ratio is exposed.
     */
    private double _imageWidth;
    private double _imageHeight;
    private ShowModel _show;
    private SongModel _song;
    private boolean _continuousPlay;

    public PostModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _type = nullifyIfNull(jsonObject.optString(POST_TYPE_KEY, null));
        _title = nullifyIfNull(jsonObject.optString(POST_TITLE_KEY, null));
        _subtitle = nullifyIfNull(jsonObject.optString(POST_SUBTITLE_KEY, null));
        _summary = nullifyIfNull(jsonObject.optString(POST_SUMMARY_KEY, null));
        _clickUrl = nullifyIfNull(jsonObject.optString(POST_CLICK_URL_KEY, null));
        _imageUrl = nullifyIfNull(jsonObject.optString(POST_IMAGE_URL_KEY, null));
        _imageWidth = jsonObject.optDouble(POST_IMAGE_WIDTH_KEY, 0);
        _imageHeight = jsonObject.optDouble(POST_IMAGE_HEIGHT_KEY, 0);
        JSONObject show = jsonObject.optJSONObject(POST_SHOW_KEY);
        // A show that is absent or not an object gives null, not an empty show; the song below
        // works the same way.
        _show = show != null ? new ShowModel(show) : null;
        JSONObject song = jsonObject.optJSONObject(POST_SONG_KEY);
        _song = song != null ? new SongModel(song) : null;
        _continuousPlay = jsonObject.optBoolean(POST_CONTINUOUS_PLAY_KEY, false);
    }

    // null for the other kinds of post (stories, ...)
    public Type getType() {
        for (Type type : Type.values()) {
            // Exact match on the raw type, so null, unknown or differently cased types all give
            // null.
            if (type.stringValue.equals(_type)) {
                return type;
            }
        }
        return null;
    }

    public String getTitle() {
        return _title;
    }

    public CharSequence getSubtitle() {
        return _subtitle;
    }

    public String getSummary() {
        return _summary;
    }

    public String getClickURL() {
        return _clickUrl;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public double getImageRatio(double defaultValue) {
        // Width over height: 1200 by 800 gives 1.5. If either side is 0, including when missing,
        // the caller's default is returned, which also avoids dividing by zero.
        if (_imageWidth != 0 && _imageHeight != 0) {
            return _imageWidth / _imageHeight;
        } else
            return defaultValue;
    }

    public ShowModel getShow() {
        return _show;
    }

    public SongModel getSong() {
        return _song;
    }

    public boolean isContinuousPlay() {
        return _continuousPlay;
    }
}
