/*
 * Reports to the station server, at the onPlay endpoint, that playback started. It sends the
 * station id and, when a show is being played, its name, stream URL and live flag. A non-empty
 * reply is read as a preroll, and an empty object as none.
 */
package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OnPlayRequest extends ModelRequest {

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        return new OnPlayRequest();
    }
    @Override
    protected String getRequestType() {
        return "onPlay";
    }
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject argsJson = new JSONObject();
        try {
            argsJson.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            // With no played show, only stationId is sent. Station and show are read at the first
            // send, because ModelRequest caches the arguments.
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show != null) {
                argsJson.put("show", show.getName());
                argsJson.put("streamUrl", show.getStreamUrl());
                argsJson.put("live", show.isLive());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return argsJson;
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        // An empty object gives a null model, which still arrives through onSuccess, so the
        // handler has to treat null as no preroll.
        return jsonObject.length() > 0 ? new PrerollModel(jsonObject) : null;
    }
}
