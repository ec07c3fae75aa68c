/*
 * Sends the given token under the "token" argument with request type "purchasedItem"; no model is
 * built from the response.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeTokenRequest extends ModelRequest {
    private static final String TOKEN_KEY = "token";
    private String token;

    public SubscribeTokenRequest(String token) {
        this.token = token;
    }

    @Override
    public ModelRequest copyFresh() {
        // The token is the only state this request holds, so it is all a fresh copy needs.
        return new SubscribeTokenRequest(token);
    }

    @Override
    protected String getRequestType() {
        return "purchasedItem";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put(TOKEN_KEY, token);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return args;
    }

    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        // The reply is ignored, and callers always receive null here.
        return null;
    }
}
