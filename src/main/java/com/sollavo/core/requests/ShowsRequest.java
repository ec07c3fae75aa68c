/*
 * Asks the server for one station's shows. The request type "shows" is sent with the station id
 * argument that StationRequest builds, and the reply becomes a ShowsModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowsModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowsRequest extends StationRequest {

    /* Construction: */

    public ShowsRequest(String stationId) {
        super(stationId);
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        // Builds a new request for the same station, so the same query can be sent again.
        return new ShowsRequest(_stationId);
    }
    @Override
    protected String getRequestType() {
        return "shows";
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new ShowsModel(jsonObject);
    }
}
