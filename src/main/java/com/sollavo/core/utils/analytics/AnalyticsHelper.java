/*
 * Turns each usage report into one RecordEventRequest. Every public method names a fixed event and
 * passes its parameters to report, which packs them into a JSON object and sends it at once; no
 * state is kept between calls.
 */
package com.sollavo.core.utils.analytics;

import android.content.Context;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.RecordEventRequest;

import org.json.JSONException;
import org.json.JSONObject;

// The app's usage reports; they go to the station server as events
public class AnalyticsHelper {

    // Sends the event with its parameters, given as key, value, key, value...
    private static void report(String eventName, Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            // Pairs are read two at a time and an odd last argument is dropped: with ("type", "X",
            // "position", 3) the loop runs at i = 0 and i = 2 and stops at 4, and with no
            // arguments the params stay empty.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                // Each even-indexed argument must be a String, because a ClassCastException is not
                // caught here; a null value makes JSONObject.put remove the key instead of storing
                // it.
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ex) {
            // A failed put is only printed, and the event is still sent with the pairs added
            // before it.
            ex.printStackTrace();
        }
        new RecordEventRequest(eventName, params).send();
    }

    public static void onStartSession(Context context) {
        report("startSession");
    }

    public static void reportOpenHomePage() {
        report("openHomePage");
    }

    public static void reportOpenNewsfeedPage() {
        report("openNewsfeedPage");
    }

    public static void reportOpenVideosPage() {
        report("openVideosPage");
    }

    public static void reportOpenListenAgainPage() {
        report("openListenAgainPage");
    }

    public static void reportOpenRemindersPage() {
        report("openRemindersPage");
    }

    public static void reportOpenFavoritesPage() {
        report("openFavoritesPage");
    }

    public static void reportOpenHomeTile(TileModel.Type type, int position) {
        report("openHomeTile", "type", type.stringValue, "position", position);
    }

    public static void reportCloseHomeTile() {
        report("closeHomeTile");
    }

    public static void reportOpenPostsActivity(PostsModel.Type type) {
        report("openPostsActivity", "type", type.name());
    }

    public static void reportClosePostsActivity(PostsModel.Type type) {
        report("closePostsActivity", "type", type.name());
    }

    public static void reportOpenPostWithType(PostModel.Type type, int position) {
        // With a null type the "type" key is left out, so only the position is sent.
        report("openPost", "type", type != null ? type.name() : null, "position", position);
    }

    public static void reportClosePost() {
        report("closePost");
    }

    public static void reportStationChanged(String stationName) {
        report("stationChanged", "station", stationName);
    }
}
