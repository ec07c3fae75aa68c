/*
 * Builds the "homeTiles" request for one station, sending the station id as the only argument and
 * parsing the reply into a FeedModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeTilesRequest extends ModelRequest {

    /* Fields: */
    private String _currentStationId;

    /* Construction: */

    public HomeTilesRequest(String stationId) {
        _currentStationId = stationId;
    }

    public HomeTilesRequest(String stationId, String sourceValue) {
        _currentStationId = stationId;
        _sourceValue = sourceValue;
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        // The copy keeps both the station id and the inherited _sourceValue, so the fresh request
        // carries the same state as this one.
        return new HomeTilesRequest(_currentStationId, _sourceValue);
    }
    @Override
    protected String getRequestType() {
        return "homeTiles";
    }
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject argsJson = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null station id sends empty
            // arguments.
            argsJson.put("stationId", _currentStationId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return argsJson;
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new FeedModel(jsonObject);
    }
}
