/*
 * Parses the "shows" array of a JSON object into a list of ShowModel, one per element and in array
 * order.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShowsModel extends Model {

    private static final String SHOWS_KEY = "shows";

    private List<ShowModel> _shows;

    public ShowsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // A fresh list is made on each call, so parsing again replaces the old entries. A missing
        // or non-array "shows" leaves the list empty, because the null check in the loop condition
        // stops it at once.
        _shows = new ArrayList<ShowModel>();
        JSONArray shows = jsonObject.optJSONArray(SHOWS_KEY);
        for (int i = 0; shows != null && i < shows.length(); i++) {
            // getJSONObject throws when an element is not an object, and that fails the whole
            // parse.
            _shows.add(new ShowModel(shows.getJSONObject(i)));
        }
    }

    public List<ShowModel> getAllShows() {
        return _shows;
    }
}
