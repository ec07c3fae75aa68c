/*
 * Fetches the show currently on air for a station from the currentShow endpoint and turns the
 * whole reply object into a ShowModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentShowRequest extends StationRequest {

    /* Construction: */

    public CurrentShowRequest(String stationId) {
        super(stationId);
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        // A new instance starts without cached _params, so its arguments are built again on send.
        return new CurrentShowRequest(_stationId);
    }
    @Override
    protected String getRequestType() {
        return "currentShow";
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new ShowModel(jsonObject);
    }
}
