package com.sollavo.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.lorrino.server.LorrinoServer;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.stubs.StationServer;
import com.sollavo.v2.activities.ShowDetailsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Runs the app as a person does: the stand-in servers, the launcher, and each activity the app starts
public class AppTesting {

    /**
     * Set in startServers; stopServers stops it.
     */
    private static LorrinoServer sLorrino;
    // the activities started since the process began
    private static final List<ActivityController<? extends Activity>> sStarted = new ArrayList<>();

    public interface Check {
        boolean done();
    }

    // Starts the stand-in servers, points the app's settings at them, and forgets what an earlier test loaded
    public static void startServers() throws Exception {
        // Port 0: the station gets a free port, and the URL it returns is what the app is pointed
        // at.
        System.setProperty("sollavo.station.url", StationServer.start(0));
        sLorrino = LorrinoServer.start();
        System.setProperty("lorrino.baseUrl", sLorrino.baseUrl());
        // Cleared before newProcess: the controllers left from an earlier test belong to an
        // application that test has ended, so they are not driven.
        sStarted.clear();
        newProcess();
    }

    // The app's statics back to what a new process has; the screens of the old one end with it
    public static void newProcess() throws Exception {
        for (ActivityController<? extends Activity> started : sStarted) {
            // An activity that has finished and been destroyed is not destroyed a second time.
            if (!started.get().isDestroyed()) {
                started.pause().stop().destroy();
            }
        }
        sStarted.clear();
        // The field names must match the app's, or getDeclaredField throws NoSuchFieldException.
        forget(SollavoDataStore.class, "sInstance");
        forget(PlaybackServiceHelper.class, "lastAction");
        forget(PlaybackDataStore.class, "sInstance");
        forget(RemindersManager.class, "sInstance");
    }

    // a static of the app back to what a new process has
    private static void forget(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Only for object fields: a primitive static rejects null with an
        // IllegalArgumentException.
        field.set(null, null);
    }

    // The stand-in station's data as it serves it now: a test changes what the station answers through it
    public static JSONObject stationData() throws Exception {
        Field data = StationServer.class.getDeclaredField("sData");
        data.setAccessible(true);
        return (JSONObject) data.get(null);
    }

    public static LorrinoServer lorrino() {
        return sLorrino;
    }

    public static void stopServers() {
        StationServer.stop();
        sLorrino.stop();
    }

    // The activity the manifest names MAIN/LAUNCHER
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, and
        // start then fails.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    public static Activity start(Intent intent) {
        try {
            // The intent must name its component: an implicit intent has none, and getComponent()
            // returns null.
            ActivityController<? extends Activity> started = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // Recorded before setup, so newProcess still ends an activity whose setup threw
            // partway.
            sStarted.add(started);
            return started.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Starts each activity the current one starts, until one of the wanted class is up
    public static <T extends Activity> T follow(Activity current, Class<T> wanted) throws InterruptedException {
        // At most 1000 rounds, about 10 s with the 10 ms sleeps. Idling runs what the app posted,
        // and sleeping lets its network threads answer.
        for (int i = 0; i < 1000 && !wanted.isInstance(current); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next != null) {
                current = start(next);
            } else {
                Thread.sleep(10);
            }
        }
        // An exact class: a subclass of wanted ends the loop but fails here.
        assertEquals(wanted, current.getClass());
        return wanted.cast(current);
    }

    // Runs the main looper (and lets the network threads work) until the check holds, 10 s at most
    public static void waitFor(Check check) throws InterruptedException {
        // 1000 polls of 10 ms each, about 10 s of real time; the check runs once more for the
        // assertion.
        for (int i = 0; i < 1000 && !check.done(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(check.done());
    }

    // Runs the app's clock too, until the show of that name plays (not its preroll)
    public static void waitForPlaying(String show) throws InterruptedException {
        waitForShow(show, true);
    }

    // Runs the app's clock too, until a show of another name plays (not its preroll): its name
    public static String waitForNextShow(String previous) throws InterruptedException {
        return waitForShow(previous, false);
    }

    private static String waitForShow(final String name, final boolean same) throws InterruptedException {
        waitFor(new Check() {
            @Override public boolean done() {
                // Each poll also moves the main looper's clock 10 ms, up to 10 s of app time over
                // the whole wait.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                // playback() first runs the service commands waiting, so the state read here
                // follows them.
                return playback() != null && PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isPlayingPreroll()
                        && same == name.equals(PlaybackDataStore.getInstance().getPlayedShow().getName());
            }
        });
        return PlaybackDataStore.getInstance().getPlayedShow().getName();
    }

    // From the main screen's drawer, the side page of that title
    public static <T extends Activity> T openSidePage(TabsBaseActivity main, String title, Class<T> page) throws InterruptedException {
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        waitFor(laidOut(drawer));
        for (int row = 0; row < drawer.getChildCount(); row++) {
            if (title.equals(((TextView) drawer.getChildAt(row)).getText().toString())) {
                // No break: every row with that title is clicked.
                drawer.performItemClick(drawer.getChildAt(row), row, row);
            }
        }
        // the drawer slides shut, frame by frame (nothing draws here); the page opens then
        for (int i = 0; i < 100 && drawerLayout.isDrawerVisible(GravityCompat.START); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        return follow(main, page);
    }

    // From the main screen: the Listen again tab, then the show of that name
    public static ShowDetailsActivity openPastShow(TabsBaseActivity main, String name) throws InterruptedException {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.menuItemTabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Listen again".equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                // No break: every tab with that text is selected.
                tabs.getTabAt(i).select();
            }
        }
        final RecyclerView shows = (RecyclerView) main.findViewById(R.id.showsListView);
        // and the live show: the main screen, not paused here once left, plays it at its first coming unless playback has begun
        waitFor(new Check() {
            @Override public boolean done() { return shows.getAdapter() != null && shows.getAdapter().getItemCount() > 0
                    && SollavoDataStore.getInstance().getCurrentShow() != null; }
        });
        for (int i = 0; i < shows.getAdapter().getItemCount(); i++) {
            View cell = row(shows, i);
            // The name must be the cell's first text and must match it whole: "News" does not pick
            // "News at ten".
            if (text(cell).startsWith(name + "\n")) {
                cell.performClick();
                break;
            }
        }
        return follow(main, ShowDetailsActivity.class);
    }

    // The list's row at that position, scrolled to and laid out
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Nothing draws here, so the scrolled-to row is bound only when the list is measured and
        // laid out by hand. A row still not laid out gives null, and the itemView read fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // The texts a person sees under the view
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is invisible or gone adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text ends in '\n', so callers can match a whole text, such as "07:30\n".
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static PlaybackService sPlayback;

    // Runs the intents the app started the playback service with, as the system would (the service is made at the first)
    public static PlaybackService playback() {
        Intent intent;
        // Drains the started services: each intent runs once, and intents for other services are
        // dropped.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                // Made at the first intent and kept until stopPlayback.
                if (sPlayback == null) {
                    sPlayback = Robolectric.buildService(PlaybackService.class, intent).create().get();
                }
                sPlayback.onStartCommand(intent, 0, 0);
            }
        }
        return sPlayback;
    }

    // Ends the playback service, as the system does when the app has gone
    public static void stopPlayback() {
        if (sPlayback != null) {
            sPlayback.onDestroy();
            // The next playback intent then makes a new service.
            sPlayback = null;
        }
    }
    // The list of that id under the view, once it shows at least that many rows
    public static RecyclerView rows(View root, int listId, final int count) throws InterruptedException {
        final RecyclerView list = (RecyclerView) root.findViewById(listId);
        waitFor(new Check() {
            @Override public boolean done() {
                // Children as well as items: the rows must be laid out, not just in the adapter.
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= count && list.getChildCount() >= count;
            }
        });
        return list;
    }

    public static Check laidOut(final View view) {
        return new Check() {
            @Override public boolean done() { return !view.isLayoutRequested(); }
        };
    }
}
