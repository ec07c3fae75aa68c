/*
 * Wraps the client features JSON the station server sends and answers the app's feature questions
 * from it. The ads block and the page lists are parsed once in setJSONObject into AdsModel and
 * PagesModel. Every flag, string and URL is read from the kept JSON object each time its getter
 * runs, with a default chosen per getter.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

// What the station server turns on in the app, its pages and its keys
public class ClientFeaturesModel extends Model {

    private static final String TABBED_KEY = "tabbed";
    private static final String NUM_OF_COLUMNS_KEY = "numOfColumns";
    private static final String USE_TILE_MARGIN_KEY = "useTileMargin";
    private static final String ADS_KEY = "ads";
    private static final String LORRINO_API_KEY_KEY = "lorrinoApiKey";
    private static final String PUSH_ENABLED_KEY = "pushEnabled";
    private static final String PUSH_REG_ID_KEY = "pushRegId";
    private static final String PUSH_SENDER_ID_KEY = "pushSenderId";
    private static final String USE_EXO_PLAYER_KEY = "useExoPlayer";
    private static final String NOTIFICATION_FULL_KEY = "notificationFull";
    private static final String KISS_TV_ENABLED_KEY = "kissTVEnabled";
    private static final String TV_URL_KEY = "tvUrl";
    private static final String WEBCAM_ENABLED_KEY = "webCamEnabled";
    // Station id -> webcam URL
    private static final String WEBCAM_URLS_KEY = "webCamUrls";
    private static final String DOWNLOADS_ENABLED_KEY = "downloadsEnabled";
    private static final String FAVORITE_SHOWS_ENABLED_KEY = "favoriteShowsEnabled";
    private static final String FAVORITE_SONGS_ENABLED_KEY = "favoriteSongsEnabled";
    private static final String PLAYLIST_ENABLED_KEY = "playlistEnabled";
    private static final String SC_IN_WEB_VIEW_KEY = "scInWebView";

    /**
     * The whole features object, kept so getters can read keys on demand; it is the same object
     * passed to setJSONObject, so later changes to it show through the getters.
     */
    private JSONObject _features;
    private AdsModel _ads;
    private PagesModel _pages;

    public ClientFeaturesModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        _features = jsonObject;
        JSONObject ads = jsonObject.optJSONObject(ADS_KEY);
        // A missing or non-object ads value becomes an empty object, so getFeatureAds does not
        // return null and its ids read as null and its counts as 0.
        _ads = new AdsModel(ads != null ? ads : new JSONObject());
        // PagesModel gets the whole features object, because the pages and tabPages arrays sit at
        // its top level.
        _pages = new PagesModel(jsonObject);
    }

    /**
     * Shared by the string getters: absent keys, JSON nulls and empty strings give null.
     */
    private String optString(String key) {
        return nullifyIfNull(_features.optString(key, null));
    }

    public boolean isTabbed() {
        // The tabbed layout is the default when the server says nothing; a value that is not a
        // boolean also falls back to true.
        return _features.optBoolean(TABBED_KEY, true);
    }

    public int getNumOfColumns() {
        return _features.optInt(NUM_OF_COLUMNS_KEY, 1);
    }

    public boolean getUseTileMargin() {
        return _features.optBoolean(USE_TILE_MARGIN_KEY, false);
    }

    public AdsModel getFeatureAds() {
        return _ads;
    }

    public PagesModel getPagesModel() {
        return _pages;
    }

    // The first page of that type, null when the app has none
    public PageModel getPageModel(PageModel.Type type) {
        // The full list is searched first, so when both lists hold a page of the type, the one
        // from the full list wins. When tabPages is absent both lists are the same, and the second
        // loop repeats the first.
        for (PageModel page : _pages.getPages()) {
            if (page.getType() == type) {
                return page;
            }
        }
        for (PageModel page : _pages.getTabPages()) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    public String getLorrinoApiKey() {
        return optString(LORRINO_API_KEY_KEY);
    }

    public boolean isPushEnabled() {
        return _features.optBoolean(PUSH_ENABLED_KEY, false);
    }

    public String getPushRegId() {
        return optString(PUSH_REG_ID_KEY);
    }

    public String getPushSenderId() {
        return optString(PUSH_SENDER_ID_KEY);
    }

    public boolean getShouldUseExoPlayer() {
        return _features.optBoolean(USE_EXO_PLAYER_KEY, false);
    }

    public boolean isNotificationFull() {
        // Full notification is on by default, unlike most flags here, which default to false.
        return _features.optBoolean(NOTIFICATION_FULL_KEY, true);
    }

    public boolean isKissTVEnabled() {
        return _features.optBoolean(KISS_TV_ENABLED_KEY, false);
    }

    public String getTVURL() {
        return optString(TV_URL_KEY);
    }

    public boolean isWebCamEnabled() {
        return _features.optBoolean(WEBCAM_ENABLED_KEY, false);
    }

    public String getWebCamURL(String stationId) {
        // webCamUrls maps a station id to its URL; a missing map, a missing station or an empty
        // value all give null.
        JSONObject urls = _features.optJSONObject(WEBCAM_URLS_KEY);
        return urls != null ? nullifyIfNull(urls.optString(stationId, null)) : null;
    }

    public boolean isDownloadsEnabled(boolean defaultValue) {
        // The caller supplies the fallback for when the server sends no downloadsEnabled flag.
        return _features.optBoolean(DOWNLOADS_ENABLED_KEY, defaultValue);
    }

    public boolean isFavoriteShowsEnabled() {
        return _features.optBoolean(FAVORITE_SHOWS_ENABLED_KEY, false);
    }

    public boolean isFavoriteSongsEnabled() {
        return _features.optBoolean(FAVORITE_SONGS_ENABLED_KEY, false);
    }

    public boolean isPlaylistEnabled() {
        return _features.optBoolean(PLAYLIST_ENABLED_KEY, false);
    }

    public boolean isSCInWebView() {
        return _features.optBoolean(SC_IN_WEB_VIEW_KEY, false);
    }
}
