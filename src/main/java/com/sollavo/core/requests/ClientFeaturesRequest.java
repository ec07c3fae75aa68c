/*
 * Asks the station server, at the clientFeatures endpoint, for the features of one station and
 * parses the reply into a ClientFeaturesModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ClientFeaturesModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFeaturesRequest extends StationRequest {

    /* Construction: */

    public ClientFeaturesRequest(String stationId) {
        super(stationId);
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        // Passes the same station id. The new instance has no cached _params, so its arguments are
        // built again when it is sent.
        return new ClientFeaturesRequest(_stationId);
    }
    @Override
    protected String getRequestType() {
        return "clientFeatures";
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new ClientFeaturesModel(jsonObject);
    }
}
