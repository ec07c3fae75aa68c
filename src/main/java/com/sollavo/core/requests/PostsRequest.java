/*
 * Asks the server for one station's posts of one kind. The arguments carry the station id and the
 * lower-cased name of the PostsModel.Type constant, and the reply's JSON becomes a PostsModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostsModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class PostsRequest extends ModelRequest {

    /* Fields: */
    private String _stationId;
    private PostsModel.Type _type;

    /* Construction: */

    public PostsRequest(String stationId, PostsModel.Type type) {
        _stationId = stationId;
        _type = type;
    }

    /* Override: */
    @Override
    public ModelRequest copyFresh() {
        // Builds a new request with the same station and kind, so the same query can be sent
        // again.
        return new PostsRequest(_stationId, _type);
    }
    @Override
    protected String getRequestType() {
        return "posts";
    }
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject argsJson = new JSONObject();
        try {
            argsJson.put("stationId", _stationId);
            // Locale.US keeps the lower-casing the same on every device locale, so a constant
            // named ABC is always sent as "abc". A null type throws NullPointerException here, and
            // the JSONException catch does not take it.
            argsJson.put("type", _type.name().toLowerCase(Locale.US));
        } catch (JSONException ex) {
            // On a JSONException the arguments are returned with only the keys put before the
            // failure.
            ex.printStackTrace();
        }
        return argsJson;
    }
    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return new PostsModel(jsonObject);
    }
}
