/*
 * Drives the app end to end under Robolectric against the local station stub. Each test launches
 * to the main screen, waits for live playback, and opens a past show's details page through the
 * shared testing helpers. The playback test counts the onPlay calls the stub recorded before the
 * show is opened, so that later indexes point only at calls this test caused. The download test
 * stops the stub to make the first download fail, then restarts it on the same port. It follows
 * the action bar's Download and Downloading items through both tries.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.playback;
import static com.sollavo.testing.AppTesting.text;
import static com.sollavo.testing.AppTesting.waitFor;
import static com.sollavo.testing.AppTesting.waitForPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.view.KissActionBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

// A past show from the Listen again tab: its page plays it on demand, and its download button keeps it on the device
@RunWith(RobolectricTestRunner.class)
public class ShowDetailsActivityTest {

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
    }

    @After
    public void stopServers() {
        // Playback is stopped ahead of the servers, so no test hands a running playback to the
        // next one.
        AppTesting.stopPlayback();
        AppTesting.stopServers();
    }

    // From the main screen, playing live as it does at the start
    private ShowDetailsActivity openPastShow(String name) throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        // Waiting for the current show's name to play makes each test start from the same state,
        // with live playback already under way.
        waitForPlaying(SollavoDataStore.getInstance().getCurrentShow().getName());
        return AppTesting.openPastShow(main, name);
    }

    // It plays for its length, then the next show of the list (the day before's last) with its own onPlay
    @Test
    public void aPastShowFromListenAgainPlaysOnDemandForItsLengthThenTheNextShow() throws Exception {
        ShowDetailsActivity details = openPastShow("Sollavo Mornings");
        // This is the number of onPlay calls recorded so far, the live show's included. get(plays)
        // below is then the first call made after opening the past show, and get(plays + 1) is the
        // one after it.
        final int plays = StationServer.recorded("onPlay").size();
        waitFor(new AppTesting.Check() {
            // The wait needs both a playback and a new onPlay record, since either one can come
            // first.
            @Override public boolean done() { return playback() != null && StationServer.recorded("onPlay").size() > plays; }
        });
        waitForPlaying("Sollavo Mornings");
        JSONObject play = StationServer.recorded("onPlay").get(plays);
        assertEquals("Sollavo Mornings", play.getString("show"));
        // The URL is passed as the assertion message, so a failure prints the URL that was sent.
        assertTrue(play.getString("streamUrl"), play.getString("streamUrl").endsWith("/media/show.mp3"));
        // live is false for the on-demand play, unlike the live show's call counted in plays.
        assertFalse(play.getBoolean("live"));
        assertTrue(text(details.getMiniPlayerView()).startsWith("Sollavo Mornings\n"));
        // The main looper's clock is moved on by 500 ms. A running player must then report a
        // position of at least 500, which shows the playback advances and did not only start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(PlaybackServiceHelper.isPlaying() && PlaybackServiceHelper.getPosition() >= 500);

        // This wait lasts through the whole length of the past show's media, since the next show
        // follows only at its end.
        waitForPlaying("Night Shift");
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return StationServer.recorded("onPlay").size() > plays + 1; }
        });
        // The next show reports an onPlay of its own, at index plays + 1.
        assertEquals("Night Shift", StationServer.recorded("onPlay").get(plays + 1).getString("show"));
    }

    // The bar follows the download: Downloading while the file comes, Download again after a failure, neither once it is kept
    @Test
    public void theDownloadButtonKeepsThePastShowOnTheDevice() throws Exception {
        final ShowDetailsActivity details = openPastShow("Midday Mix");
        // The model carried in the intent is the one the download manager's status is asked about
        // below.
        final ShowModel show = details.getIntent().getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY);
        final KissActionBar actions = (KissActionBar) details.findViewById(R.id.showDetailsActionBar);
        // The base URL is kept so that the stub can be restarted on the same port.
        String station = StationServer.baseUrl();
        // With playback stopped and the stub down, the first download has no server to reach and
        // fails.
        AppTesting.stopPlayback();
        StationServer.stop();
        download(actions);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return shown(actions, KissActionBar.ActionBarItemType.Download); }
        });
        // After the failure the bar is back to Download, and Downloading is gone.
        assertFalse(shown(actions, KissActionBar.ActionBarItemType.Downloading));
        // Using the old port keeps the URLs the app already holds pointing at the stub.
        StationServer.start(Uri.parse(station).getPort());
        download(actions);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() {
                // The wait ends when the manager reports status 2 for this show and neither
                // Download nor Downloading is visible.
                return ShowsDownloadManager.getInstance(details).getStatus(show) == 2
                        && !shown(actions, KissActionBar.ActionBarItemType.Download) && !shown(actions, KissActionBar.ActionBarItemType.Downloading);
            }
        });
    }

    // Taps Download, then runs the main looper's tasks in order until the bar has changed: Downloading in its place
    private static void download(KissActionBar actions) {
        actions.findViewWithTag(KissActionBar.ActionBarItemType.Download).performClick();
        // At most 100 queued main-looper tasks are run, one at a time, stopping as soon as
        // Downloading shows. The assertions after the loop fail if 100 tasks were not enough.
        for (int i = 0; i < 100 && !shown(actions, KissActionBar.ActionBarItemType.Downloading); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shown(actions, KissActionBar.ActionBarItemType.Downloading));
        assertFalse(shown(actions, KissActionBar.ActionBarItemType.Download));
    }

    private static boolean shown(KissActionBar actions, KissActionBar.ActionBarItemType type) {
        // Items are looked up by their type tag. A missing item counts as not shown, the same as a
        // hidden one.
        View item = actions.findViewWithTag(type);
        return item != null && item.getVisibility() == View.VISIBLE;
    }
}
