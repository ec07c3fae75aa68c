package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts.StreamType;

import org.json.JSONException;
import org.json.JSONObject;

public class PrerollModel extends Model {

    private static final String PREROLL_AUDIO_URL_KEY = "audioUrl";
    private static final String PREROLL_AUDIO_TYPE_KEY = "audioType";

    private String _audioUrl;
    private String _audioType;

    public PrerollModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _audioUrl = nullifyIfNull(jsonObject.optString(PREROLL_AUDIO_URL_KEY, null));
        _audioType = nullifyIfNull(jsonObject.optString(PREROLL_AUDIO_TYPE_KEY, null));
    }

    public String getAudioUrl() {
        return _audioUrl;
    }

    public StreamType getAudioType() {
        return StreamType.parse(_audioType);
    }
}
