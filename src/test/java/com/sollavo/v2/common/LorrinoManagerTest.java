/*
 * Checks how the app uses the Lorrino library on the main screen, against a stub that records each
 * request by endpoint name. Before each test, the library's static instances are cleared by
 * reflection so that no session carries over. Most tests launch through main(), which waits for
 * the moments to be defined and closes the welcome. They then select the Playlist tab, wait for
 * each new dialog with moment(), click its buttons by their text, and read the player service's
 * last started action.
 */
package com.sollavo.v2.common;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.lorrino;
import static com.sollavo.testing.AppTesting.text;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bralevio.v2.rc.R;
import com.lorrino.model.DataStorage;
import com.lorrino.provider.Lorrino;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

// The app's Lorrino jobs on the main screen: the session on launch, the Playlist tab's moment and its buttons' app actions
@RunWith(RobolectricTestRunner.class)
public class LorrinoManagerTest {

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
        // Each class's static field named instance is set to null, so no instance from an earlier
        // test is left in place.
        for (Class<?> c : new Class<?>[]{Lorrino.class, DataStorage.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServers() {
        AppTesting.stopServers();
    }

    // Launches to the main screen; the session starts (before the first launch's welcome is on screen: its image
    // waits for the clock); the welcome shows over the main screen and is closed
    private TabsBaseActivity main() throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        // The session counts as started once a defineMoments.php request has been recorded.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return !lorrino().requests("defineMoments.php").isEmpty(); }
        });
        // The first moment after launch is the welcome, closed with its Start button.
        click(moment(null, main), "Start");
        return main;
    }

    // Runs the main looper on its clock (the app's 1 s delay, the image loads) until the check holds, 10 s at most
    private static void until(AppTesting.Check check) throws InterruptedException {
        // There are at most 1000 rounds of 10 ms on the looper's clock plus 10 ms of real time for
        // work done off the main thread, which gives the 10 s limit.
        for (int i = 0; i < 1000 && !check.done(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(check.done());
    }

    // The moment that shows after the one given, checked to be over the activity given
    private static Dialog moment(final Dialog previous, Activity over) throws InterruptedException {
        until(new AppTesting.Check() {
            @Override public boolean done() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The previous dialog is compared by identity, so a moment still on screen is not
                // taken again as the new one.
                return d != null && d != previous && d.isShowing();
            }
        });
        Dialog moment = ShadowDialog.getLatestDialog();
        // The dialog's context is a wrapper, and its base context must be the given activity,
        // which shows the moment was built over that screen.
        assertSame(over, ((ContextWrapper) moment.getContext()).getBaseContext());
        return moment;
    }

    private static void selectTab(Activity main, String title) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.menuItemTabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Every tab whose title matches is selected, since the loop does not stop at the first
            // match.
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
    }

    private static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        // Idling runs the work the click posted before the test looks at the screen again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // The search is depth first and returns the first TextView whose text equals the given
        // text exactly, or null when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // What the app last asked the player service to do
    private static String lastPlayerAction() {
        String action = null;
        // Every queued started service is drained, and the last action read is returned. The queue
        // is empty afterwards, so a later call sees only newer services. The result is null when
        // none was started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            action = i.getAction();
        }
        return action;
    }

    private static void assertNothingShows() {
        // Every dialog shown so far must now be hidden.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    // Back, or the main screen's CLEAR_TOP: the activity is finished and destroyed
    private static void destroy(Activity activity) {
        activity.finish();
        // callActivityOnDestroy runs the destroy step right after finish().
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    @Test
    public void launchStartsASessionWithTheStationsKeyAndDefinesTheAppsTriggersAndActions() throws Exception {
        main();
        assertNothingShows();
        // The first sync.php request carries the station's key under appoveAPIKey.
        assertEquals("sollavo", lorrino().requests("sync.php").get(0).get("appoveAPIKey"));
        // Requests from both definition endpoints are joined into one string, and each name is
        // looked for as the start of a map entry.
        String defined = lorrino().requests("defineMoments.php").toString() + lorrino().requests("defineActions.php");
        for (String name : new String[]{"firstime", "longplay", "playlist", "Start playing", "Stop playing", "Switch to playlist"}) {
            assertTrue(defined, defined.contains("{name=" + name));
        }
    }

    @Test
    public void playlistTabShowsItsMomentOverTheMainScreenAndItsPlayButtonPlays() throws Exception {
        TabsBaseActivity main = main();
        selectTab(main, "Playlist");
        Dialog playlist = moment(null, main);
        assertTrue(text(playlist.getWindow().getDecorView()).contains("Your playlist"));
        // Next, then Play. Play closes the moment, sends PLAY and reports the playlist goal.
        click(playlist, "Next");
        click(playlist, "Play");
        assertFalse(playlist.isShowing());
        assertEquals("com.sollavo.core.player.action.PLAY", lastPlayerAction());
        assertEquals("playlist", lorrino().requests("goalReached.php").get(0).get("caseName"));
    }

    @Test
    public void longplaysSwitchButtonOpensThePlaylistTabWhoseMomentsButtonsActOnTheNewMainScreen() throws Exception {
        TabsBaseActivity main = main();
        selectTab(main, "Playlist");
        Dialog playlist = moment(null, main);
        click(playlist, "More");
        Dialog longplay = moment(playlist, main);
        assertTrue(text(longplay.getWindow().getDecorView()).contains("Still listening?"));
        click(longplay, "Playlist");
        // The switch closes every moment and starts a new main screen instead.
        assertNothingShows();

        // the main screen is made anew (CLEAR_TOP) on its Playlist tab, which shows the tab's moment there
        Intent next = shadowOf(main).getNextStartedActivity();
        destroy(main);
        TabsBaseActivity again = (TabsBaseActivity) AppTesting.start(next);
        assertEquals("Playlist", again.getTabsMenuAdapter().getPageTitle(again.getViewPager().getCurrentItem()));
        // longplay is passed as previous so that the wait is for a different dialog, shown over
        // the new screen.
        Dialog there = moment(longplay, again);
        click(there, "Next");
        click(there, "Play");
        assertEquals("com.sollavo.core.player.action.PLAY", lastPlayerAction());
    }

    @Test
    public void afterASidePageIsLeftThePlaylistMomentShowsOverTheMainScreenAndItsStopButtonStops() throws Exception {
        TabsBaseActivity main = main();
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, 0, 0);
        main.onDrawerClosed(null);
        Activity podcasts = AppTesting.start(shadowOf(main).getNextStartedActivity());
        assertEquals(PodcastsActivity.class, podcasts.getClass());
        destroy(podcasts);

        selectTab(main, "Playlist");
        Dialog playlist = moment(null, main);
        click(playlist, "More");
        click(moment(playlist, main), "Stop");
        assertEquals("com.sollavo.core.player.action.STOP", lastPlayerAction());
    }

    // A manager asks for a moment after a side page made a newer one: it shows over its own screen, whose listener its
    // buttons reach
    @Test
    public void aMomentAskedForByAnOlderManagerReachesItsOwnListener() throws Exception {
        TabsBaseActivity main = main();
        final String[] acted = new String[1];
        // Each callback records which button of the moment reached this listener.
        LorrinoManager older = LorrinoManager.getInstance(main, new LorrinoManager.OnLorrinoActionsListener() {
            @Override public void onContinuePlay() { acted[0] = "play"; }
            @Override public void onContinueStop() { acted[0] = "stop"; }
            @Override public void onContinueSwitching() { acted[0] = "switch"; }
        });
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, 0, 0);
        main.onDrawerClosed(null);
        // The podcasts page is started and left alive, so the manager made there is the newer one.
        assertEquals(PodcastsActivity.class, AppTesting.start(shadowOf(main).getNextStartedActivity()).getClass());

        // The older manager reports that it showed the playlist moment.
        assertTrue(older.showTriggerWithResult("playlist"));
        Dialog playlist = moment(null, main);
        click(playlist, "More");
        click(moment(playlist, main), "Playlist");
        assertEquals("switch", acted[0]);
    }

    @Test
    public void aStationWithoutALorrinoKeyShowsNoMomentAndTalksToNoLorrino() throws Exception {
        // With no lorrinoApiKey in the features, no moment appears and no Lorrino request is made.
        AppTesting.stationData().getJSONArray("stations").getJSONObject(0).getJSONObject("features").remove("lorrinoApiKey");
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        selectTab(main, "Playlist");
        // 2 s on the clock is more than the app's 1 s delay before a moment.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(lorrino().requests("getExperience.php").isEmpty() && lorrino().requests("sync.php").isEmpty());
    }
}
