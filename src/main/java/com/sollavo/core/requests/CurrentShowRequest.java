package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentShowRequest extends ModelRequest {

    /* Fields: */
    private String _stationId;

    /* Construction: */

    public CurrentShowRequest(String stationId) {
        _stationId = stationId;
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        return new CurrentShowRequest(_stationId);
    }
    @Override
    protected String getRequestType() {
        return "currentShow";
    }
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
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new ShowModel(jsonObject);
    }
}
