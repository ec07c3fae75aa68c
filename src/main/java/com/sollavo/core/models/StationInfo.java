/*
 * Describes a station read from JSON: id, name, strapline and the name of a logo drawable. The id
 * doubles as the model's identifier. The logo name is resolved to an Android resource id on demand
 * through the application context.
 */
package com.sollavo.core.models;

import android.content.Context;

import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class StationInfo extends Model {

    private static final String STATION_ID_KEY = "id";
    private static final String STATION_NAME_KEY = "name";
    private static final String STATION_STRAPLINE_KEY = "strapline";
    // Name of the app's drawable with the station's logo
    private static final String STATION_LOGO_KEY = "logo";
    private static final String DEFAULT_LOGO = "logo_station";

    private String _id;
    private String _name;
    private String _strapline;
    private String _logo;

    public StationInfo(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _id = nullifyIfNull(jsonObject.optString(STATION_ID_KEY, null));
        _name = nullifyIfNull(jsonObject.optString(STATION_NAME_KEY, null));
        _strapline = nullifyIfNull(jsonObject.optString(STATION_STRAPLINE_KEY, null));
        // The logo is stored as a name, not a resource id; getLogoResourceId converts it on every
        // call.
        _logo = nullifyIfNull(jsonObject.optString(STATION_LOGO_KEY, null));
    }

    @Override
    protected String generateIdentifier() {
        return _id;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getStrapline() {
        return _strapline;
    }

    public int getLogoResourceId() {
        Context context = SollavoApplication.getAppContext();
        // getIdentifier looks the drawable up by name in the app's own package. When the JSON has
        // no logo, logo_station is used instead. A name with no matching drawable gives 0.
        return context.getResources().getIdentifier(_logo != null ? _logo : DEFAULT_LOGO, "drawable", context.getPackageName());
    }
}
