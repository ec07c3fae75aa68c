package com.sollavo.core.requests;

import org.json.JSONException;
import org.json.JSONObject;

// A request about one station: its only argument is the station's id
public abstract class StationRequest extends ModelRequest {

    /* Fields: */
    protected String _stationId;

    /* Construction: */

    public StationRequest(String stationId) {
        _stationId = stationId;
    }

    /* Override: */
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject argsJson = new JSONObject();
        try {
            argsJson.put("stationId", _stationId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return argsJson;
    }
}
