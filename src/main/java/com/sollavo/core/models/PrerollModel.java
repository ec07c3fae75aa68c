/*
 * Holds a preroll read from JSON: an audio URL with its stream type, an image URL, a click URL and
 * a duration. Strings become null when absent or empty, and the duration becomes 0. The audio type
 * stays raw text until getAudioType parses it.
 */
package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts.StreamType;

import org.json.JSONException;
import org.json.JSONObject;

public class PrerollModel extends Model {

    private static final String PREROLL_AUDIO_URL_KEY = "audioUrl";
    private static final String PREROLL_AUDIO_TYPE_KEY = "audioType";
    private static final String PREROLL_IMAGE_URL_KEY = "imageUrl";
    private static final String PREROLL_CLICK_URL_KEY = "clickUrl";
    private static final String PREROLL_DURATION_KEY = "duration";

    private String _audioUrl;
    private String _audioType;
    private String _imageUrl;
    private String _clickUrl;
    private int _duration;

    public PrerollModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _audioUrl = nullifyIfNull(jsonObject.optString(PREROLL_AUDIO_URL_KEY, null));
        _audioType = nullifyIfNull(jsonObject.optString(PREROLL_AUDIO_TYPE_KEY, null));
        _imageUrl = nullifyIfNull(jsonObject.optString(PREROLL_IMAGE_URL_KEY, null));
        _clickUrl = nullifyIfNull(jsonObject.optString(PREROLL_CLICK_URL_KEY, null));
        // 0 when absent or not a number.
        _duration = jsonObject.optInt(PREROLL_DURATION_KEY, 0);
    }

    public String getAudioUrl() {
        return _audioUrl;
    }

    public StreamType getAudioType() {
        // Parsed on each call by StreamType.parse, so the type string from the server is kept as
        // sent.
        return StreamType.parse(_audioType);
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getClickUrl() {
        return _clickUrl;
    }

    public int getDuration() {
        return _duration;
    }
}
