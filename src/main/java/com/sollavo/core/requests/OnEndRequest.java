/*
 * Tells the station server, at the onEnd endpoint, that playback ended. It sends the current
 * station id, the played show's name and stream URL when a show is set, and the caller's extra
 * text and error flag. The reply is not turned into a model.
 */
package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OnEndRequest extends ModelRequest {

    /* Fields: */
    private String _extra;
    private boolean _isError;

    /* Construction: */

    public OnEndRequest(String extra, boolean isError) {
        _extra = extra;
        _isError = isError;
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        return new OnEndRequest(_extra, _isError);
    }
    @Override
    protected String getRequestType() {
        return "onEnd";
    }
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject argsJson = new JSONObject();
        try {
            // Station and show are read from the data stores when the arguments are first built,
            // which happens at the first send, not at construction.
            argsJson.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show != null) {
                argsJson.put("show", show.getName());
                argsJson.put("streamUrl", show.getStreamUrl());
            }
            // With a null _extra, JSONObject.put removes the key, so "extra" is left out of the
            // body.
            argsJson.put("extra", _extra);
            argsJson.put("error", _isError);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return argsJson;
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        // Nothing in the reply is used, so the handler's onSuccess receives a null model.
        return null;
    }
}
