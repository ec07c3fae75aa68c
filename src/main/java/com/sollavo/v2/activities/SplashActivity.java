/*
 * Shows a spinner while the client features load, then sends the user on to the main screen,
 * carrying over the autoplay extra and any push-notification page and link. onResume registers
 * this activity as the listener for the features notification and only then requests the features,
 * and onPause unregisters it. On success the main screen starts (tabbed or home, as the features
 * say), optionally followed by a web page. On failure the connection-problem screen starts, and in
 * both cases the splash finishes so it leaves the back stack.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

// The launcher: loads the client features, then opens the main screen
public class SplashActivity extends TrackableActivity implements DataStore.ModelsListener {

    // JSON {"page": page key, "link": url} of a push notification
    public static final String NOTIFICATION_PARAMS_KEY = "com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS";
    private static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before the request below means an answer that comes back at once is still
        // delivered here.
        SollavoDataStore.getInstance().registerListener(this, CLIENT_FEATURES_NOTIFICATION);
        SollavoDataStore.getInstance().getClientFeatures(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, CLIENT_FEATURES_NOTIFICATION);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // The notification name and model are not read; getMainScreenIntent takes the features
        // from the data store instead.
        Intent mainIntent = getMainScreenIntent(this);
        // after a station switch: play as the restart asked
        if (getIntent().hasExtra(DrawerBaseActivity.AUTOPLAY_KEY)) {
            mainIntent.putExtra(DrawerBaseActivity.AUTOPLAY_KEY, getIntent().getBooleanExtra(DrawerBaseActivity.AUTOPLAY_KEY, false));
        }
        String link = null;
        String params = getIntent().getStringExtra(NOTIFICATION_PARAMS_KEY);
        if (params != null) {
            try {
                JSONObject json = new JSONObject(params);
                // optString gives "" when "page" is missing, so the tab extra is then set to an
                // empty key.
                mainIntent.putExtra(TabsBaseActivity.SELECTED_TAB_KEY, json.optString("page"));
                // With a null fallback, a missing "link" leaves link null and no web page opens.
                link = json.optString("link", null);
            } catch (JSONException e) {
                // A malformed payload only loses the tab and the link; the main screen still opens
                // below.
                Logger.logE("SplashActivity: bad notification params " + params, e);
            }
        }
        // Started before the web page, so the web page lies on top and going back from it lands on
        // the main screen.
        startActivity(mainIntent);
        // only a web link opens in the in-app web view
        if (!TextUtils.isEmpty(link) && URLUtil.isNetworkUrl(link)) {
            startActivity(WebActivity.getWebActivityIntent(this, link, null, false, false, false));
        }
        finish();
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        startActivity(new Intent(this, ConnectionProblemActivity.class));
        finish();
    }

    // The main screen: tabbed, or the home screen (as the playback notification opens it)
    static Intent getMainScreenIntent(Context context) {
        // A null features model falls through to the tabbed screen, the same as a tabbed one.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        Class<?> mainActivity = features == null || features.isTabbed() ? TabsBaseActivity.class : HomeActivity.class;
        Intent intent = new Intent(context, mainActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
