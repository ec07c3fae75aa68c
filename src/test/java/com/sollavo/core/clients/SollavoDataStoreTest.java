/*
 * Exercises SollavoDataStore against StationServer on a free port, whose base URL goes into the
 * sollavo.station.url property. Several getters answer null at first and start a fetch; a
 * registered ModelsListener hears each result under a notification name, often a fixed prefix
 * followed by a source, and the tests wait on those names or on a getter turning non-null. setUp
 * clears the singleton, destroys the ads manager and waits for the stations, so each test starts
 * fresh. The cases cover stations and switching, the home feed, posts and shows by source,
 * requests that reach the server, and failure with resend.
 */
package com.sollavo.core.clients;

import static com.sollavo.testing.AppTesting.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SollavoDataStoreTest {

    /**
     * Names heard by the listener, kept apart by outcome so a test can wait for either and then
     * assert which came.
     */
    private final List<String> fetched = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    private final DataStore.ModelsListener listener = new DataStore.ModelsListener() {
        @Override public void onModelFetched(String name, Object model) { fetched.add(name); }
        @Override public void onModelFetchFailed(String name, Throwable error) { failed.add(name); }
    };
    private String base;
    private SollavoDataStore store;

    @Before
    public void setUp() throws Exception {
        base = StationServer.start(0);
        // The store's requests go to the URL in this property, as the failure test shows by
        // pointing it at a port with no server.
        System.setProperty("sollavo.station.url", base);
        // Clearing the static instance makes getInstance build a new store, so nothing fetched in
        // an earlier test carries over.
        Field instance = SollavoDataStore.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdsManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
        store = SollavoDataStore.getInstance();
        // The store is usable once its stations list has arrived; STATIONS is polled until the
        // list is non-empty.
        waitFor(STATIONS);
    }

    private static final AppTesting.Check STATIONS = new AppTesting.Check() {
        @Override public boolean done() { return SollavoDataStore.getInstance().getStationsInfo().length > 0; }
    };

    /**
     * Ends on a failure as well as a success for the given name.
     */
    private void waitForNotification(final String name) throws InterruptedException {
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return fetched.contains(name) || failed.contains(name); }
        });
    }

    @Test
    public void stationsFeaturesAndTheLiveShowComeFromTheServer() throws Exception {
        assertEquals("Sollavo Radio", store.getCurrentStationName());
        assertEquals(2, store.getStationsInfo().length);
        // Listeners are registered before the getters so the notifications from the fetches those
        // getters start are heard.
        store.registerListeners(listener, "CLIENT_FEATURES_NOTIFICATION", "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        // Right after setUp the client features are not loaded yet, so the first read is null.
        assertNull(store.getClientFeatures());
        store.getCurrentShow();
        store.getPlayingSongs();
        waitForNotification("CLIENT_FEATURES_NOTIFICATION");
        waitForNotification("CURRENT_SHOW_NOTIFICATION");
        waitForNotification("PLAYING_SONGS_NOTIFICATION");

        assertEquals("listen-again", store.getClientFeatures().getPageModel(PageModel.Type.SCHEDULE).getSource());
        assertEquals("sollavo-native", store.getClientFeatures().getFeatureAds().getNativeUnitId());
        ShowModel live = store.getCurrentShow();
        assertEquals(DateHelper.Tense.ONGOING, live.getTense());
        assertEquals(base + "media/live.mp3", live.getStreamUrl());
        assertTrue(store.getPlayingSongs().getIsLive());
        assertNotNull(store.getPlayingSongs().getCurrentSong().getTitle());

        // another station: its own live stream, the first station's features
        store.setCurrentStation("gold");
        // Switching drops the current show at once; the new show and the client features then
        // arrive by fetch, so both are polled.
        assertNull(store.getCurrentShow());
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return store.getCurrentShow() != null && store.getClientFeatures() != null; }
        });
        assertEquals("Sollavo Gold", store.getCurrentStationName());
        // The second station's live stream is an HLS playlist, where the first plays
        // media/live.mp3.
        assertEquals(base + "media/hls/live.m3u8", store.getCurrentShow().getStreamUrl());
        assertTrue(store.getCurrentShow().isLive());
    }

    @Test
    public void theFeedNamesItsTilesAndEachTileComesByItself() throws Exception {
        // Feed notification names are FEED_REQUEST_NOTIFICATION followed by the feed name, here
        // home.
        store.registerListeners(listener, "FEED_REQUEST_NOTIFICATION" + "home", "TILE_NOTIFICATION");
        assertNull(store.getFeed("home"));
        waitForNotification("FEED_REQUEST_NOTIFICATION" + "home");
        final FeedModel feed = store.getFeed("home");
        assertEquals(FeedModel.HeroType.SHOW, feed.getHeroType());
        // The feed comes with all eight tiles, but their content fills in later, tile by tile, so
        // the first and last tiles are each polled.
        assertEquals(8, feed.getTiles().size());
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return feed.getTiles().get(7).getPackageName() != null; }
        });
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return feed.getTiles().get(0).getShow() != null; }
        });
        TileModel live = feed.getTiles().get(0);
        assertEquals(TileModel.Type.STREAM, live.getType());
        assertEquals(0, live.visualIndex);
        assertTrue(live.getShow().isLive());
        assertEquals(base + "media/live.mp3", live.getShow().getStreamUrl());
        assertEquals("com.sollavo.tv", feed.getTiles().get(7).getPackageName());
    }

    @Test
    public void postsComeByTypeAndSourceAndShowsBySource() throws Exception {
        store.registerListeners(listener, "NEWSFEED_POSTS_NOTIFICATION" + "news", "PODCAST_POSTS_NOTIFICATION" + "podcasts",
                "SHOWS_NOTIFICATION" + "listen-again", "SHOWS_NOTIFICATION" + "schedule");
        // Each call starts its own fetch; the four names differ because the source is part of
        // each.
        store.getPosts(PostsModel.Type.NEWSFEED, "news", false);
        store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false);
        store.getShows(false, "listen-again");
        store.getShows(false, "schedule");
        waitFor(new AppTesting.Check() {
            // Counting to four works because only these four names are registered to the listener.
            @Override public boolean done() { return fetched.size() == 4; }
        });

        assertEquals(3, store.getPosts(PostsModel.Type.NEWSFEED, "news", false).getPosts().size());
        PostsModel podcasts = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false);
        assertEquals(base + "media/show.mp3", podcasts.getPosts().get(0).getShow().getStreamUrl());

        ShowsModel listenAgain = store.getShows(false, "listen-again");
        // Listen-again holds only past shows, none on the live stream, while every schedule show
        // plays the live URL.
        assertFalse(listenAgain.getAllShows().isEmpty());
        for (ShowModel show : listenAgain.getAllShows()) {
            assertEquals(DateHelper.Tense.PAST, show.getTense());
            assertFalse(show.getStreamUrl().endsWith("live.mp3"));
        }
        for (ShowModel show : store.getShows(false, "schedule").getAllShows()) {
            assertEquals(base + "media/live.mp3", show.getStreamUrl());
        }
        assertTrue(failed.isEmpty());
    }

    @Test
    public void playsEndsEventsAndDueInterstitialsReachTheServer() throws Exception {
        // The count before this test's requests lets only the three new events be checked.
        final int events = StationServer.recorded("event").size();
        // The first call starts the client features fetch; the wait makes sure they are loaded
        // before the requests and ads below run.
        store.getClientFeatures();
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return store.getClientFeatures() != null; }
        });
        ShowModel show = new ShowModel(new JSONObject().put("name", "Drive Time").put("streamUrl", base + "media/live.mp3"));
        // OnPlayRequest reports the show set here as played; the server's answer, a preroll,
        // reaches the handler.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        final Model[] preroll = new Model[1];
        OnPlayRequest onPlay = new OnPlayRequest();
        onPlay.setHandler(new ModelRequest.ResponseHandler() {
            @Override public void onSuccess(ModelRequest request, Model model) { preroll[0] = model; }
            @Override public void onFailure(ModelRequest request, Throwable error, String content) { }
        });
        onPlay.send();
        new OnEndRequest("stopped", false).send();
        RecordEventRequest.newVolumeChangedRequest(show, -2).send();
        AnalyticsHelper.reportStationChanged("Sollavo Gold");
        AdsManager ads = AdsManager.getInstance(RuntimeEnvironment.getApplication());
        ads.reInitAdsIfNeed();
        // Of the three new events awaited below, one is the interstitial; the other two are the
        // volume change and the station change above.
        for (int i = 0; i < 9; i++) {
            ads.showInterstitialIfNeeded(3, i < 3);   // while playing: none; then one, then none within the interval
        }
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return preroll[0] != null && StationServer.recorded("event").size() == events + 3; }
        });

        assertEquals(base + "media/preroll.mp3", ((PrerollModel) preroll[0]).getAudioUrl());
        // The last recorded onPlay must name the played show and the current station id.
        JSONObject played = StationServer.recorded("onPlay").get(StationServer.recorded("onPlay").size() - 1);
        assertEquals("Drive Time", played.getString("show"));
        assertEquals("sollavo", played.getString("stationId"));
        // onEnd has its own wait, since the earlier condition covers only the preroll and the
        // events.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return !StationServer.recorded("onEnd").isEmpty(); }
        });
        // The three new events are joined into one string that must mention each of them.
        List<JSONObject> recorded = StationServer.recorded("event").subList(events, events + 3);
        String names = recorded.toString();
        assertTrue(names, names.contains("volumeChanged") && names.contains("interstitialShown") && names.contains("Sollavo Gold"));
    }

    @Test
    public void aFailedFetchIsToldAndResendAsksAgain() throws Exception {
        // A loopback port with no server makes the video posts fetch fail; the stations were
        // already loaded in setUp.
        System.setProperty("sollavo.station.url", "http://127.0.0.1:9/");
        store.registerListener(listener, "VIDEO_POSTS_NOTIFICATION" + "videos");
        assertNull(store.getPosts(PostsModel.Type.VIDEOS, "videos", false));
        waitForNotification("VIDEO_POSTS_NOTIFICATION" + "videos");
        assertEquals(1, failed.size());

        System.setProperty("sollavo.station.url", base);
        failed.clear();
        // resend repeats the request behind that name, now to the working server, and the posts
        // then load.
        store.resend("VIDEO_POSTS_NOTIFICATION" + "videos");
        waitForNotification("VIDEO_POSTS_NOTIFICATION" + "videos");
        assertEquals("Studio tour", store.getPosts(PostsModel.Type.VIDEOS, "videos", false).getPosts().get(0).getTitle());

        // the server refuses a feed it does not have
        store.registerListener(listener, "FEED_REQUEST_NOTIFICATION" + "nope");
        // The server answers an unknown feed with an error: failed, cleared above, gains one name
        // and the feed stays null.
        store.getFeed("nope");
        waitForNotification("FEED_REQUEST_NOTIFICATION" + "nope");
        assertEquals(1, failed.size());
        assertNull(store.getFeed("nope"));
    }
}
