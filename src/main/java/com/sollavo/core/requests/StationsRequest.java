/*
 * Fetches the list of stations with empty arguments. createModel reads the reply's "stations"
 * array into StationInfo entries, which it keeps on this request for getStations, and it wraps the
 * whole reply in a plain Model.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.StationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsRequest extends ModelRequest {

    /* Constants: */
    private static final String STATIONS_KEY = "stations";

    /* Fields: */
    private StationInfo[] _stations;

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        return new StationsRequest();
    }
    @Override
    protected String getRequestType() {
        return STATIONS_KEY;
    }
    @Override
    protected JSONObject getRequestArguments() {
        return new JSONObject();
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        JSONArray stations = jsonObject.getJSONArray(STATIONS_KEY);
        // The array keeps the reply's order, and an empty JSON array gives an empty array. A
        // missing "stations" key makes getJSONArray throw JSONException.
        _stations = new StationInfo[stations.length()];
        for (int i = 0; i < stations.length(); i++) {
            _stations[i] = new StationInfo(stations.getJSONObject(i));
        }
        return new Model(jsonObject);
    }

    /* Methods: */

    public StationInfo[] getStations() {
        // Null until createModel has run on this request. A request made by copyFresh starts with
        // no stations read.
        return _stations;
    }
}
