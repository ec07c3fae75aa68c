/*
 * Caches one model per notification name and fetches it through ModelRequest when it is missing or
 * a refresh is asked for. Callers get whatever is cached, and fresh results reach them through the
 * DataStore listeners. Three maps hold the state per name: the cached model, the last request
 * sent, and whether a fetch is pending, so at most one fetch per name runs at a time and answers
 * to cleared requests are ignored. The stations request is sent on creation, and each request made
 * while it is pending is held and sent when it answers. The current show and playing songs are
 * fetched again periodically while someone listens, and client features are also saved to
 * preferences.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.ClientFeaturesRequest;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.HomeTilesRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PlayingSongsRequest;
import com.sollavo.core.requests.PostsRequest;
import com.sollavo.core.requests.ShowsRequest;
import com.sollavo.core.requests.StationsRequest;
import com.sollavo.core.requests.TileRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

// Fetches the station's content from the station server, keeps the last of each kind and tells the listeners
public class SollavoDataStore extends DataStore {

    /* Constants: */
    private static final String PREFERENCES_NAME = "sollavo_data_store";
    private static final String STATIONS_NOTIFICATION = "STATIONS_NOTIFICATION";
    private static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    private static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    private static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    private static final String FEED_NOTIFICATION = "FEED_REQUEST_NOTIFICATION";
    private static final String TILE_NOTIFICATION = "TILE_NOTIFICATION";
    private static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";
    // The live show and songs are fetched again this often while anyone listens for them
    private static final long LIVE_REFRESH_MILLIS = 30000;

    /* Fields: */
    private static SollavoDataStore sInstance;
    private final HashMap<String, Object> _models = new HashMap<>();
    /**
     * The request last sent for each name; callbacks compare against it to drop answers to
     * requests that setCurrentStation cleared.
     */
    private final HashMap<String, ModelRequest> _requests = new HashMap<>();
    /**
     * Names with a fetch in flight; get and resend start nothing for these.
     */
    private final HashSet<String> _pending = new HashSet<>();
    // Fetches made while the stations are being fetched wait for their answer: what they bring shows the station's logo
    private final List<ModelRequest> _held = new ArrayList<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private String _currentStationId;
    private boolean _useDefaultHome;
    private boolean _switchByShows;
    /**
     * True while _liveRefresh is posted on the handler, so registration never posts it twice.
     */
    private boolean _liveRefreshPosted;
    /**
     * Features in memory, either from the last successful fetch or read back from preferences.
     */
    private ClientFeaturesModel _lastClientFeatures;

    public static SollavoDataStore getInstance() {
        if (sInstance == null) {
            sInstance = new SollavoDataStore();
        }
        return sInstance;
    }

    private SollavoDataStore() {
        // Starting the stations fetch at creation means requests made right after it are held
        // until the stations answer.
        getStationsInfo();
    }

    /* Stations: */

    public StationInfo[] getStationsInfo() {
        StationInfo[] stations = (StationInfo[]) get(STATIONS_NOTIFICATION, false, new StationsRequest());
        // An empty array, never null, before the stations have arrived.
        return stations != null ? stations : new StationInfo[0];
    }

    public int getCurrentStationIndex() {
        StationInfo[] stations = getStationsInfo();
        for (int i = 0; i < stations.length; i++) {
            if (stations[i].getId().equals(_currentStationId)) {
                return i;
            }
        }
        // Falls back to the first station when no id was chosen or the chosen one is not listed,
        // e.g. stations a and b with id b give 1, and with id c give 0.
        return 0;
    }

    public StationInfo getCurrentStationInfo() {
        StationInfo[] stations = getStationsInfo();
        // Null only when no stations are known yet.
        return stations.length > 0 ? stations[getCurrentStationIndex()] : null;
    }

    // Before the stations are known this is null, and the server answers for its first station
    public String getCurrentStationId() {
        StationInfo station = getCurrentStationInfo();
        return station != null ? station.getId() : _currentStationId;
    }

    public String getCurrentStationName() {
        StationInfo station = getCurrentStationInfo();
        return station != null ? station.getName() : null;
    }

    // Everything kept belongs to the station: another station starts afresh
    public void setCurrentStation(String stationId) {
        // The comparison uses the resolved id, so choosing the first station before any was picked
        // changes nothing; stationId must not be null.
        if (!stationId.equals(getCurrentStationId())) {
            _currentStationId = stationId;
            Object stations = _models.get(STATIONS_NOTIFICATION);
            // The station list survives the switch, while cached models, last requests and pending
            // marks are dropped; answers to the old station's requests then fail the identity
            // check and are discarded.
            _models.clear();
            _requests.clear();
            _pending.clear();
            _models.put(STATIONS_NOTIFICATION, stations);
            // Features are fetched again for the new station at once.
            getClientFeatures(true);
        }
    }

    /* Content: */

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    public ClientFeaturesModel getClientFeatures(boolean refresh) {
        ClientFeaturesModel features = (ClientFeaturesModel) get(CLIENT_FEATURES_NOTIFICATION, refresh, new ClientFeaturesRequest(getCurrentStationId()));
        // Until features have been fetched, the ones kept from an earlier run are returned in
        // their place.
        return features != null ? features : getLastClientFeatures();
    }

    // The features the station sent last, kept on the device: a new process reads them once and has them until fresh ones arrive
    private ClientFeaturesModel getLastClientFeatures() {
        // Preferences are read only while nothing is in memory; a missing or unparseable value
        // leaves null, and the read is tried again on the next call.
        String json = _lastClientFeatures == null ? PreferencesHelper.getPreferences(PREFERENCES_NAME).getString(CLIENT_FEATURES_NOTIFICATION, null) : null;
        if (json != null) {
            try {
                _lastClientFeatures = new ClientFeaturesModel(new JSONObject(json));
            } catch (JSONException e) {
                Logger.logE("Bad kept client features", e);
            }
        }
        return _lastClientFeatures;
    }

    public ShowModel getCurrentShow() {
        // Null until the first answer arrives; the answer comes through CURRENT_SHOW_NOTIFICATION
        // listeners.
        return (ShowModel) get(CURRENT_SHOW_NOTIFICATION, false, new CurrentShowRequest(getCurrentStationId()));
    }

    public void setCurrentShow(ShowModel show) {
        // Caches and announces a show set from outside without any request; a pending fetch can
        // still replace it when it answers.
        _models.put(CURRENT_SHOW_NOTIFICATION, show);
        notifyModelFetched(CURRENT_SHOW_NOTIFICATION, show);
    }

    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) get(PLAYING_SONGS_NOTIFICATION, false, new PlayingSongsRequest(getCurrentStationId()));
    }

    public FeedModel getFeed(String source) {
        // Each source has its own cache slot, and tile answers look the feed up under the same
        // name plus source.
        return (FeedModel) get(FEED_NOTIFICATION + source, false, new HomeTilesRequest(getCurrentStationId(), source));
    }

    public ShowsModel getShows(boolean refresh, String source) {
        ModelRequest request = new ShowsRequest(getCurrentStationId());
        // The source travels on the request so that resend and fetchTiles can reuse it.
        request._sourceValue = source;
        return (ShowsModel) get(SHOWS_NOTIFICATION + source, refresh, request);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, boolean refresh) {
        ModelRequest request = new PostsRequest(getCurrentStationId(), type);
        request._sourceValue = source;
        // Posts are cached per type and source, e.g. PODCASTS with source x is kept under
        // PODCAST_POSTS_NOTIFICATIONx.
        return (PostsModel) get(postsNotification(type) + source, refresh, request);
    }

    private static String postsNotification(PostsModel.Type type) {
        switch (type) {
            case PLAYLIST:
                return "PLAYLIST_POSTS_NOTIFICATION";
            case PODCASTS:
                return "PODCAST_POSTS_NOTIFICATION";
            case VIDEOS:
                return "VIDEO_POSTS_NOTIFICATION";
            // Any type other than the three above uses the newsfeed name.
            default:
                return "NEWSFEED_POSTS_NOTIFICATION";
        }
    }

    public boolean getUseDefaultHome() {
        return _useDefaultHome;
    }

    public void setUseDefaultHome(boolean useDefaultHome) {
        // These flags live only in memory; they are not saved, and setCurrentStation leaves them
        // as they are.
        _useDefaultHome = useDefaultHome;
    }

    public boolean getSwitchByShows() {
        return _switchByShows;
    }

    public void setSwitchByShows(boolean switchByShows) {
        _switchByShows = switchByShows;
    }

    /* Listeners: */

    @Override
    public void registerListener(ModelsListener listener, String notificationName) {
        super.registerListener(listener, notificationName);
        // The first listener for the current show or playing songs starts the periodic refresh;
        // later ones find it already posted.
        if (!_liveRefreshPosted && (CURRENT_SHOW_NOTIFICATION.equals(notificationName)
                || PLAYING_SONGS_NOTIFICATION.equals(notificationName))) {
            _liveRefreshPosted = true;
            _handler.postDelayed(_liveRefresh, LIVE_REFRESH_MILLIS);
        }
    }

    public void registerListeners(ModelsListener listener, String... notificationNames) {
        for (String notificationName : notificationNames) {
            registerListener(listener, notificationName);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... notificationNames) {
        for (String notificationName : notificationNames) {
            unregisterListener(listener, notificationName);
        }
    }

    // Asks the server again with the last request made for that notification; its listeners get the answer or the failure
    public void resend(String notificationName) {
        ModelRequest last = _requests.get(notificationName);
        // Nothing is sent when the name was never fetched or a fetch for it is still pending.
        if (last != null && !_pending.contains(notificationName)) {
            ModelRequest request = last.copyFresh();
            // The source is copied onto the fresh request so that the repeat goes to the same
            // source as before.
            request._sourceValue = last._sourceValue;
            fetch(notificationName, request);
        }
    }

    private final Runnable _liveRefresh = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared first, so the loop stops when no one listens any more and a
            // later registration can post it again.
            _liveRefreshPosted = false;
            boolean showListened = hasListeners(CURRENT_SHOW_NOTIFICATION);
            boolean songsListened = hasListeners(PLAYING_SONGS_NOTIFICATION);
            // refresh forces a fetch unless one for that name is still pending.
            if (showListened) {
                get(CURRENT_SHOW_NOTIFICATION, true, new CurrentShowRequest(getCurrentStationId()));
            }
            if (songsListened) {
                get(PLAYING_SONGS_NOTIFICATION, true, new PlayingSongsRequest(getCurrentStationId()));
            }
            // The refresh is posted again only while someone listens to either name.
            if (showListened || songsListened) {
                _liveRefreshPosted = true;
                _handler.postDelayed(this, LIVE_REFRESH_MILLIS);
            }
        }
    };

    /* Fetching: */

    // The kept model; it is fetched when there is none yet or a refresh is asked for, unless a fetch is under way
    private Object get(String notificationName, boolean refresh, ModelRequest request) {
        Object model = _models.get(notificationName);
        // e.g. the first call returns null and starts a fetch; a second call before the answer
        // also returns null but sends nothing.
        if ((model == null || refresh) && !_pending.contains(notificationName)) {
            fetch(notificationName, request);
        }
        return model;
    }

    private void fetch(final String notificationName, ModelRequest request) {
        // Recording the request before sending lets the callbacks tell the current request from
        // one dropped by setCurrentStation.
        _requests.put(notificationName, request);
        _pending.add(notificationName);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                if (_requests.get(notificationName) == request) {
                    _pending.remove(notificationName);
                    // For stations the cached value is the array from the request, not the model
                    // passed in.
                    Object value = request instanceof StationsRequest ? ((StationsRequest) request).getStations() : model;
                    _models.put(notificationName, value);
                    if (model instanceof ClientFeaturesModel) { // a model's identifier is its JSON
                        _lastClientFeatures = (ClientFeaturesModel) model;
                        // Saved so that a later process has these features before its own fetch
                        // answers.
                        PreferencesHelper.getPreferences(PREFERENCES_NAME).edit().putString(notificationName, model.getIdentifier()).apply();
                    }
                    if (model instanceof FeedModel) {
                        // Tile fetches start before listeners hear of the feed.
                        fetchTiles((FeedModel) model, request._sourceValue);
                    }
                    notifyModelFetched(notificationName, value);
                }
                // Held requests are released whenever a stations request answers, even when its
                // answer is discarded, and the same happens on failure.
                sendHeld(request);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                if (_requests.get(notificationName) == request) {
                    _pending.remove(notificationName);
                    // A failure leaves the previously cached model in place; only the listeners
                    // are told.
                    notifyModelFetchFailed(notificationName, error);
                }
                sendHeld(request);
            }
        });
        // The request is sent at once when it is the stations request itself or no stations fetch
        // is pending; after setCurrentStation clears the pending marks, nothing is held.
        if (request instanceof StationsRequest || !_pending.contains(STATIONS_NOTIFICATION)) {
            request.send();
        } else {
            _held.add(request);
        }
    }

    private void sendHeld(ModelRequest answered) {
        if (answered instanceof StationsRequest) {
            // Held requests go out in the order they were made.
            for (ModelRequest held : _held) {
                held.send();
            }
            _held.clear();
        }
    }

    // The feed names its tiles; each tile's content comes by itself and takes its place in the feed
    private void fetchTiles(FeedModel feed, String source) {
        List<TileModel> tiles = feed.getTiles();
        for (int i = 0; i < tiles.size(); i++) {
            // Each tile request carries its position and the feed's source so the answer can find
            // its slot.
            TileRequest request = new TileRequest(tiles.get(i).getId(), i, source);
            request.setHandler(_tileHandler);
            request.send();
        }
    }

    private final ModelRequest.ResponseHandler _tileHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            TileModel tile = (TileModel) model;
            FeedModel feed = (FeedModel) _models.get(FEED_NOTIFICATION + ((TileRequest) request).getParentSourceValue());
            // The answer is placed only if the feed is still cached and the same tile id still
            // sits at that index, e.g. a feed fetched again with a different tile at position 2
            // drops the answer.
            if (feed != null && tile.visualIndex < feed.getTiles().size()
                    && tile.getId().equals(feed.getTiles().get(tile.visualIndex).getId())) {
                // The cached feed is changed in place, and listeners get only the tile, under
                // TILE_NOTIFICATION.
                feed.getTiles().set(tile.visualIndex, tile);
                notifyModelFetched(TILE_NOTIFICATION, tile);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            // Failures are reported without checking that the feed is still cached.
            notifyModelFetchFailed(TILE_NOTIFICATION, error);
        }
    };
}
