package com.sollavo.core.ui.ads;

import android.content.Context;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.requests.RecordEventRequest;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

// When the station's ads are due. The ad network itself is not part of the app: a shown interstitial is reported to the station server.
public class AdsManager {

    /* Constants: */
    // At most one preroll, and one interstitial, in this time
    private static final long AD_TIME_INTERVAL = TimeUnit.MINUTES.toMillis(10);

    /* Fields: */
    private static AdsManager sInstance;
    private AdsModel _ads;
    private int _pageSwitches;
    private long _lastInterstitialTime;

    public static AdsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdsManager();
        }
        return sInstance;
    }

    public static long getAdTimeInterval() {
        return AD_TIME_INTERVAL;
    }

    /* Methods: */

    // Takes up the ad settings of the client features once they come, or when they change
    public void reInitAdsIfNeed() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        AdsModel ads = features != null ? features.getFeatureAds() : null;
        if (ads != null && !ads.equals(_ads)) {
            _ads = ads;
            _pageSwitches = 0;
        }
    }

    // An interstitial every pageSwitches-th switch of page, never over playing audio, at most once per ad interval
    public void showInterstitialIfNeeded(int pageSwitches, boolean isPlaying) {
        if (_ads == null) {
            return;
        }
        _pageSwitches++;
        long now = System.currentTimeMillis();
        if (!isPlaying && _pageSwitches >= pageSwitches && now - _lastInterstitialTime >= AD_TIME_INTERVAL) {
            _pageSwitches = 0;
            _lastInterstitialTime = now;
            new RecordEventRequest("interstitialShown", new JSONObject()).send();
        }
    }

    public void destroy() {
        sInstance = null;
    }
}
