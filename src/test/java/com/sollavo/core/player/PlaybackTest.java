/*
 * Runs the app under Robolectric against StationServer and checks listening end to end: auto play
 * at launch, the preroll and its image, pausing from the notification and the mini player, volume
 * events, loss and return of the stream, HLS stations, audio focus during a call, the MediaPlayer
 * path and MP3 files with ID3 tags. The two shadows store what a MediaSession sets in static maps
 * keyed by its token and hand it to any controller holding that token. A receiver collects each
 * PlaybackService state broadcast into mStates, and plays() keeps only the onPlay records added
 * since setUp. Most waits idle the main looper as they poll, since posted work and broadcasts run
 * only when it is idled.
 */
package com.sollavo.core.player;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.playback;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.activities.PrerollImageActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Listening to the station: the app plays it live at the start (auto_play); the mini player pauses and resumes it
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackTest.ShadowFollowedSession.class, PlaybackTest.ShadowFollowingController.class})
public class PlaybackTest {

    // Robolectric's MediaController does not follow its session: with these it reads what the session last set
    @Implements(MediaSession.class)
    public static class ShadowFollowedSession extends ShadowMediaSession {
        /**
         * Static so the controller shadow, a separate object, can find what the session set
         * through the shared token.
         */
        static final Map<MediaSession.Token, MediaMetadata> METADATA = new ConcurrentHashMap<MediaSession.Token, MediaMetadata>();
        static final Map<MediaSession.Token, PlaybackState> STATES = new ConcurrentHashMap<MediaSession.Token, PlaybackState>();
        @RealObject
        private MediaSession mSession;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Replaces the framework call: the value is only stored, under this session's token.
            METADATA.put(mSession.getSessionToken(), metadata);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            STATES.put(mSession.getSessionToken(), state);
        }
    }

    @Implements(MediaController.class)
    public static class ShadowFollowingController extends ShadowMediaController {
        @RealObject
        private MediaController mController;

        @Implementation
        protected MediaMetadata getMetadata() {
            // Null until the session has set metadata; getPlaybackState below works the same way
            // for states.
            return ShadowFollowedSession.METADATA.get(mController.getSessionToken());
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            return ShadowFollowedSession.STATES.get(mController.getSessionToken());
        }
    }

    private final List<Intent> mStates = new ArrayList<Intent>();
    private int mEarlierPlays;

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
        // Counted before the test so plays() can skip onPlay records already on the server.
        mEarlierPlays = StationServer.recorded("onPlay").size();
        // Registered on the application, so state broadcasts from PlaybackService land in mStates
        // as the main looper is idled.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStates.add(intent);
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
    }

    @After
    public void stopServers() {
        // Playback is stopped before the servers, and the folder property set by the ID3 test is
        // cleared so later tests do not read its temporary copy.
        AppTesting.stopPlayback();
        AppTesting.stopServers();
        System.clearProperty("sollavo.station.dir");
    }

    // Polls, idling 10 ms of the app's clock each time, until the service exists, no preroll plays
    // and the state matches; the last idle runs work posted by that change, such as the mini
    // player icon checked next.
    private static void waitForLive(final PlaybackService.PlaybackState state) throws InterruptedException {
        waitFor(new AppTesting.Check() {
            @Override
            public boolean done() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                return playback() != null && !PlaybackServiceHelper.isPlayingPreroll() && PlaybackServiceHelper.getPlaybackState() == state;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The station's preroll plays for its length (0.496 s of the app's clock), then the live stream
    private void waitForPrerollThenLive() throws InterruptedException {
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return playback() != null && PlaybackServiceHelper.isPlayingPreroll() && PlaybackServiceHelper.isPlaying(); }
        });
        // elapsedRealtime follows Robolectric's clock, which moves only as the looper is idled, so
        // the 496 ms bound is in the app's time.
        long start = SystemClock.elapsedRealtime();
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        // Some broadcast during the wait must have carried the preroll flag.
        assertTrue(prerolled());
        assertTrue(SystemClock.elapsedRealtime() - start >= 496);
    }

    // True if any broadcast collected since the start, or since mStates was last cleared, carried
    // this state.
    private boolean broadcast(PlaybackService.PlaybackState state) {
        for (Intent intent : mStates) {
            if (intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY) == state) {
                return true;
            }
        }
        return false;
    }

    private boolean prerolled() {
        for (Intent intent : mStates) {
            if (intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false)) {
                return true;
            }
        }
        return false;
    }

    // What the app reported of its plays in this test
    private List<JSONObject> plays() {
        List<JSONObject> plays = StationServer.recorded("onPlay");
        return plays.subList(mEarlierPlays, plays.size());
    }

    // The current show as the data store holds it, which plays, ends, the notification and events
    // are compared with.
    private static String live() {
        return SollavoDataStore.getInstance().getCurrentShow().getName();
    }

    @Test
    public void liveRadioPlaysAtTheStartAndPausesFromItsNotificationAndTheMiniPlayer() throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        // Auto play starts the live stream with no tap.
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        final ImageButton button = (ImageButton) main.getMiniPlayerView().findViewById(R.id.miniPlayerPlayPause);
        // The button's icon, read by resource id, is pause while playing and play while paused.
        assertEquals(R.drawable.ic_player_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The first play reported in this test is the live show.
        assertEquals(live(), plays().get(0).getString("show"));
        waitFor(new AppTesting.Check() {
            @Override public boolean done() {
                Notification shown = shadowOf(playback()).getLastForegroundNotification();
                // the notification is made on its own thread: one from before the PLAYING state may come first
                return shown != null && shown.actions != null && "Pause".equals(shown.actions[0].title.toString());
            }
        });
        // Read again once the wait passes, as the wait only made sure a notification with a Pause
        // action had come.
        Notification notification = shadowOf(playback()).getLastForegroundNotification();
        assertEquals(live(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        // pause from the notification, play and pause again from the mini player
        assertEquals("Pause", notification.actions[0].title.toString());
        // Sending the action's PendingIntent acts as a tap on it.
        notification.actions[0].actionIntent.send();
        waitForLive(PlaybackService.PlaybackState.PAUSED);
        assertEquals(R.drawable.ic_player_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        assertEquals(R.drawable.ic_player_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Ends recorded so far; the second pause must add one, and the record at this index must
        // name the live show.
        final int ends = StationServer.recorded("onEnd").size();
        button.performClick();
        waitForLive(PlaybackService.PlaybackState.PAUSED);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return StationServer.recorded("onEnd").size() > ends; }
        });
        assertEquals(live(), StationServer.recorded("onEnd").get(ends).getString("show"));
    }

    // The station's preroll (its answer to onPlay) plays first, for its length (0.496 s), at most once in the ad interval;
    // playing live again keeps the live show
    @Test
    public void thePrerollPlaysBeforeTheLiveStreamOncePerAdInterval() throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        waitForPrerollThenLive();

        // Cleared so prerolled() below looks only at broadcasts from the second play.
        mStates.clear();
        PlaybackServiceHelper.playLive(main);
        // playLive reports a second onPlay, which is waited for before the state.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return playback() != null && plays().size() == 2; }
        });
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        assertFalse(prerolled());
        assertEquals(live(), plays().get(1).getString("show"));
    }

    @Test
    public void aVolumeChangeWhileListeningIsReported() throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        final int events = StationServer.recorded("event").size();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream by 2 steps; one second of the app's clock passes before the
        // events are read.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final List<JSONObject> volumes = new ArrayList<JSONObject>();
        waitFor(new AppTesting.Check() {
            @Override
            public boolean done() {
                List<JSONObject> recorded = StationServer.recorded("event");
                for (JSONObject event : recorded.subList(events, recorded.size())) {
                    // Only the first volumeChanged event since the earlier count is kept, so later
                    // ones cannot change the result.
                    if ("volumeChanged".equals(event.optString("name")) && volumes.isEmpty()) {
                        volumes.add(event.optJSONObject("params"));
                    }
                }
                return !volumes.isEmpty();
            }
        });
        // The event's params hold the step difference, 2 as set above, and the live show's name.
        assertEquals(2, volumes.get(0).getInt("volumeDiff"));
        assertEquals(live(), volumes.get(0).getString("show"));
    }

    // With the station out of reach the play ends in an error and stops; once it is back the mini player plays again
    @Test
    public void anUnreachableStreamStopsWithAnErrorAndPlaysAgainOnceBack() throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        String url = StationServer.baseUrl();
        // Stopping the server right after launch leaves the stream unreachable; an ERROR broadcast
        // must come, then the INITIAL state.
        StationServer.stop();
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return playback() != null && broadcast(PlaybackService.PlaybackState.ERROR); }
        });
        waitForLive(PlaybackService.PlaybackState.INITIAL);
        ImageButton button = (ImageButton) main.getMiniPlayerView().findViewById(R.id.miniPlayerPlayPause);
        assertEquals(R.drawable.ic_player_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The regex keeps the digits between the last colon and the trailing slash, so a base URL
        // ending in :8123/ restarts the server on 8123, the address the app still holds.
        StationServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1")));
        // A tap on the play icon is enough to play again once the server is back.
        button.performClick();
        waitForLive(PlaybackService.PlaybackState.PLAYING);
    }

    // The second station plays live over HLS; it shows as loading until its playlist has come
    @Test
    public void aStationWithAnHlsLiveStreamPlaysIt() throws Exception {
        // The station is chosen before launch, so the first play is already on the second station.
        SollavoDataStore.getInstance().setCurrentStation("gold");
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        JSONObject onPlay = plays().get(0);
        assertEquals("gold", onPlay.getString("stationId"));
        assertTrue(onPlay.getString("streamUrl"), onPlay.getString("streamUrl").endsWith("/hls/live.m3u8"));
        // LOADING appears among the broadcasts while the playlist is fetched.
        assertTrue(broadcast(PlaybackService.PlaybackState.LOADING));
        // its preroll has no image: no screen for it
        assertTrue(prerolled());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // The same HLS live stream plays when its playlist URL carries a query string after the .m3u8
    @Test
    public void anHlsLiveStreamWithAQueryStringPlays() throws Exception {
        // The second station's live URL in the station data gets a query string before that
        // station is chosen and the app launches.
        JSONObject live = AppTesting.stationData().getJSONArray("stations").getJSONObject(1).getJSONObject("liveStream");
        live.put("streamUrl", live.getString("streamUrl") + "?listener=1");
        SollavoDataStore.getInstance().setCurrentStation("gold");
        follow(launch(), TabsBaseActivity.class);
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        assertTrue(plays().get(0).getString("streamUrl").endsWith("/hls/live.m3u8?listener=1"));
    }

    // A call takes the audio focus for a while and pauses the live stream; stopped meanwhile, it gives the focus back
    // and stays stopped when the call ends
    @Test
    public void aStopDuringACallStaysStoppedWhenTheCallEnds() throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app gave with its last focus request, so the test can play the system's
        // part.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss, as for a call, must pause rather than stop.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForLive(PlaybackService.PlaybackState.PAUSED);

        PlaybackServiceHelper.stop(main);
        waitForLive(PlaybackService.PlaybackState.INITIAL);
        // Stopping must abandon focus with that same listener.
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        // Regaining focus after the stop must not resume: two seconds of the app's clock later the
        // state is still INITIAL.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
    }

    // On this processor (no Streamer) the live MP3 stream goes to ExoPlayer even when the station asks for the native
    // players (its preroll then plays on MediaPlayer), and it pauses
    @Test
    public void withoutExoPlayerInTheFeaturesTheLiveStreamStillPlaysAndPauses() throws Exception {
        // Every data source gets a 1 ms length and no preparation delay, so the preroll on
        // MediaPlayer ends at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1, 0);
            }
        });
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // The identifier holds the features' JSON text; it is parsed, useExoPlayer set to false
        // and set back while the app starts.
        features.setJSONObject(new JSONObject(features.getIdentifier()).put("useExoPlayer", false));
        // Up to 100 rounds, each idling 10 ms of the app's clock and sleeping 10 ms of real time,
        // stopping once playing.
        for (int i = 0; i < 100 && !PlaybackServiceHelper.isPlaying(); i++) {
            playback();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        waitForLive(PlaybackService.PlaybackState.PLAYING);
        main.getMiniPlayerView().findViewById(R.id.miniPlayerPlayPause).performClick();
        waitForLive(PlaybackService.PlaybackState.PAUSED);
    }

    // The station's preroll has an image: shown over the main screen for its duration (1 s), a tap opens its page
    @Test
    public void aPrerollImageShowsForItsDurationAndOpensItsPage() throws Exception {
        final TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        waitFor(new AppTesting.Check() {
            // peek leaves the started intent in place, so it can be read here and followed below.
            @Override public boolean done() { return playback() != null && shadowOf(main).peekNextStartedActivity() != null; }
        });
        Intent shown = shadowOf(main).peekNextStartedActivity();
        // The image URL handed to the screen is the one in the station's preroll.
        assertEquals(StationServer.baseUrl() + "media/post.png", shown.getStringExtra(PlaybackService.PREROLL_IMAGE_URL_KEY));
        PrerollImageActivity ad = follow(main, PrerollImageActivity.class);
        final ImageView image = (ImageView) ad.findViewById(R.id.activity_preroll_image);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { // Picasso delivers its batch 200 ms later
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                return image.getDrawable() != null;
            }
        });
        // -1 means the drawable was not made from a resource, so it is the loaded image.
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(ad.isFinishing());
        // One second of the app's clock is the image's duration; after it the screen finishes by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ad.isFinishing());

        // A new screen is started from the same intent for the tap, since the first has already
        // finished.
        ad = (PrerollImageActivity) AppTesting.start(shown);
        ad.findViewById(R.id.activity_preroll_image).performClick();
        Intent page = shadowOf(ad).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getExtras().toString(), page.getExtras().toString().contains("media/page.html"));
        // The tap opens the page in WebActivity and closes the image screen.
        assertTrue(ad.isFinishing());
    }

    // The stand-in station's folder with its MP3 files as encoders write them: an ID3v2 tag before the frames (its
    // 10-byte header with the syncsafe size 128, then 128 bytes), an ID3v1 tag after them (TAG and 125 more bytes)
    private static void copyTagged(File from, File to) throws IOException {
        to.mkdirs();
        // Recurses into folders so the whole tree is copied; only .mp3 files gain the tags, other
        // files are copied as they are.
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copyTagged(file, new File(to, file.getName()));
                continue;
            }
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            boolean mp3 = file.getName().endsWith(".mp3");
            if (mp3) {
                copy.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 1, 0});
                copy.write(new byte[128]);
            }
            copy.write(Files.readAllBytes(file.toPath()));
            if (mp3) {
                copy.write(new byte[]{'T', 'A', 'G'});
                copy.write(new byte[125]);
            }
            Files.write(new File(to, file.getName()).toPath(), copy.toByteArray());
        }
    }

    // With ID3 tags the preroll plays for its length, the live stream across the passes of its file (1 s apart), and a past
    // show for its frames' length (0.992 s), then the next show
    @Test
    public void mp3FilesWithId3TagsPlayForTheirFramesLength() throws Exception {
        File station = Files.createTempDirectory("station").toFile();
        // The relative path resolves against the working directory of the test run.
        copyTagged(new File("stubs/station"), station);
        // The server is restarted on a new port over the tagged copy, and the URL property follows
        // it.
        StationServer.stop();
        System.setProperty("sollavo.station.dir", station.getPath());
        System.setProperty("sollavo.station.url", StationServer.start(0));

        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        waitForPrerollThenLive();
        // 250 rounds of 10 ms give 2.5 s of the app's clock, more than two passes of the live
        // file, with no error broadcast and the state still PLAYING.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertFalse(broadcast(PlaybackService.PlaybackState.ERROR));
        assertEquals(PlaybackService.PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());

        AppTesting.openPastShow(main, "Sollavo Mornings");
        AppTesting.waitForPlaying("Sollavo Mornings");
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return PlaybackServiceHelper.getDuration() > 0; }
        });
        // The duration is the frames' 992 ms, so the tags add nothing to the length.
        assertEquals(992, PlaybackServiceHelper.getDuration());
        // Once the past show ends, playback moves on to the next show by itself.
        AppTesting.waitForPlaying("Night Shift");
    }
}
