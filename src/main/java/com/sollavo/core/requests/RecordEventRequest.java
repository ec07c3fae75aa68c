/*
 * Reports one named event with its parameters to the server under the request type "event". The
 * current station id is read from SollavoDataStore when the arguments are built, not when the
 * request is made, so a copy sent later reports the station current at that time. The reply gives
 * no model. newVolumeChangedRequest assembles one such event from a show and a volume change.
 */
package com.sollavo.core.requests;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordEventRequest extends ModelRequest {

    /* Fields: */
    private String _eventName;
    private JSONObject _eventParams;

    /* Construction: */

    public RecordEventRequest(String eventName, JSONObject eventParams) {
        _eventName = eventName;
        _eventParams = eventParams;
    }

    /**
     * The params hold the show's name, its stream url and volumeDiff as given, under the event
     * name "volumeChanged".
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int volumeDiff) {
        JSONObject params = new JSONObject();
        try {
            params.put("show", show.getName());
            params.put("streamUrl", show.getStreamUrl());
            params.put("volumeDiff", volumeDiff);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return new RecordEventRequest("volumeChanged", params);
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        // The copy passes on the same params object, not a copy of its contents.
        return new RecordEventRequest(_eventName, _eventParams);
    }
    @Override
    protected String getRequestType() {
        return "event";
    }
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject argsJson = new JSONObject();
        try {
            argsJson.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            argsJson.put("name", _eventName);
            argsJson.put("params", _eventParams);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return argsJson;
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        // No model is built from an event's reply, so null is returned.
        return null;
    }
}
