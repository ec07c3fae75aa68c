/*
 * Asks the server for one station's playing songs. The request type "playingSongs" is sent with
 * the station id argument that StationRequest builds, and the reply's JSON becomes a
 * PlayingSongsModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayingSongsRequest extends StationRequest {

    /* Construction: */

    public PlayingSongsRequest(String stationId) {
        super(stationId);
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        // Builds a new request for the same station, so the same query can be sent again.
        return new PlayingSongsRequest(_stationId);
    }
    @Override
    protected String getRequestType() {
        return "playingSongs";
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new PlayingSongsModel(jsonObject);
    }
}
