/*
 * Base for the JSON-backed models: it keeps the JSON object, writes it to a parcel as text and
 * rebuilds itself from that text. Subclasses override setJSONObject to fill their fields and call
 * super first. Equality and hashing go through getIdentifier, which is the JSON text unless a
 * subclass overrides generateIdentifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

// A model built from the station server's JSON; it travels in a parcel as that JSON
public class Model implements Parcelable {

    private JSONObject _jsonObject;

    public Model(JSONObject jsonObject) throws JSONException {
        // The subclass override runs here, before subclass field initializers, so a subclass field
        // given an initializer would be reset after parsing.
        setJSONObject(jsonObject);
    }

    protected Model(Parcel in) {
        try {
            setJSONObject(new JSONObject(in.readString()));
        } catch (JSONException e) {
            // A bad string is logged and swallowed, leaving the model with its fields unset.
            Logger.logE("Failed to read " + getClass().getSimpleName() + " from parcel", e);
        }
    }

    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        _jsonObject = jsonObject;
    }

    protected String generateIdentifier() {
        return _jsonObject != null ? _jsonObject.toString() : null;
    }

    public String getIdentifier() {
        return generateIdentifier();
    }

    // optString gives "null" for a JSON null and "" for a missing key without fallback
    public String nullifyIfNull(String string) {
        return (string == null || string.isEmpty() || "null".equals(string)) ? null : string;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String identifier = getIdentifier();
        // Two models with no identifier are never equal unless they are the same object.
        return identifier != null && identifier.equals(((Model) o).getIdentifier());
    }

    @Override
    public int hashCode() {
        String identifier = getIdentifier();
        return identifier != null ? identifier.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_jsonObject != null ? _jsonObject.toString() : "{}");
    }
}
