/*
 * Reads a reminder from a JSON object. Its id becomes the model's identifier, and the same object
 * is parsed again as a show.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowReminderModel extends Model {

    private static final String REMINDER_ID_KEY = "id";

    private String _id;
    private ShowModel _show;

    public ShowReminderModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _id = nullifyIfNull(jsonObject.optString(REMINDER_ID_KEY, null));
        // The whole reminder object is handed to ShowModel, not a nested key, so the show's fields
        // are read from the same level as id.
        _show = new ShowModel(jsonObject);
    }

    // a reminder is kept as the JSON of its show
    public ShowModel getShow() {
        return _show;
    }

    @Override
    protected String generateIdentifier() {
        return _id;
    }
}
