/*
 * Drives push messages through the app as the platform would deliver them, then checks the
 * notifications they leave and what tapping one opens. The push helper sends the receive
 * broadcast, lets the main looper deliver it, and runs the service the receiver started on the
 * test thread, so each call's notification is posted before it returns. The tests also cover
 * handing the push token to the station and dropping a message whose id was already shown. They
 * also cover a tap link that is no web address and pushes that arrive before the app has loaded
 * anything.
 */
package com.sollavo.core.push;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.start;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

// A push message: GcmBroadcastReceiver hands it to GcmIntentService, which shows a notification; its tap opens the page and link it names
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Each test runs against the servers that AppTesting starts before it and stops after it.
     */
    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
    }

    @After
    public void stopServers() {
        AppTesting.stopServers();
    }

    @Test
    public void theMainScreenRegistersForPushAndHandsTheTokenToTheStation() throws Exception {
        follow(AppTesting.launch(), TabsBaseActivity.class);
        // Registration may finish after the main screen opens, so the test polls the station's
        // recorded requests rather than checking once.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return !StationServer.recorded("registerPush").isEmpty(); }
        });
        assertTrue(StationServer.recorded("registerPush").get(0).getString("regId").endsWith("104729"));
    }

    @Test
    public void aPushShowsANotificationWhoseTapOpensThePageAndLinkItNamesOnce() throws Exception {
        // The test waits for the client features, which decide whether pushes are shown, before
        // sending the message.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return SollavoDataStore.getInstance().getClientFeatures() != null; }
        });
        String message = new JSONObject().put("msgID", "m1").put("title", "Win tickets").put("text", "Call in now")
                .put("page", "favorites").put("link", "http://127.0.0.1/tickets").toString();
        push(message);
        List<Notification> shown = Shadows.shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Win tickets", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call in now", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // Replays the tap by starting the splash screen with the intent the notification holds.
        final Activity splash = start(tap);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return Shadows.shadowOf(splash).peekNextStartedActivity() != null; }
        });
        Intent link = Shadows.shadowOf(splash).getNextStartedActivity(); // the last started: the link over the page
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://127.0.0.1/tickets", link.getStringExtra(WebActivity.WEB_URL_KEY));
        // After the link, the splash screen goes on to the main screen, which must have the pushed
        // page selected.
        TabsBaseActivity main = follow(splash, TabsBaseActivity.class);
        assertEquals("favorites", main.getTabsMenuAdapter().getPages().get(main.getViewPager().getCurrentItem()).getType().getKey());

        notifications.cancelAll();
        push(message); // the same message again
        // A second push with msgID m1 must post nothing, even though the first notification was
        // cleared.
        assertEquals(0, Shadows.shadowOf(notifications).size());

        // the launcher started with a link that is no web address opens the page alone
        final Activity other = start(new Intent(app, SplashActivity.class).putExtra(SplashActivity.NOTIFICATION_PARAMS_KEY,
                new JSONObject().put("page", "news").put("link", "file:///sdcard/tickets.html").toString()));
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return Shadows.shadowOf(other).peekNextStartedActivity() != null; }
        });
        // What the splash starts is the main screen, not WebActivity.
        assertEquals(TabsBaseActivity.class.getName(), Shadows.shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    // A new process has not loaded the station: the features it sent last show the pushes; a fresh install shows none
    @Test
    public void aPushIntoANewProcessShowsItsNotification() throws Exception {
        // Pushed before the app was ever launched, so no features are stored and nothing is shown.
        push(new JSONObject().put("msgID", "m0").put("title", "Too early").toString());
        assertEquals(0, Shadows.shadowOf(notifications).size());
        follow(AppTesting.launch(), TabsBaseActivity.class);
        // After a launch has fetched the features, the app is restarted as a new process before
        // the pushes arrive.
        AppTesting.newProcess();
        for (String page : new String[] {"favorites", "news"}) {
            push(new JSONObject().put("msgID", page).put("title", page).put("page", page).put("link", "http://127.0.0.1/" + page).toString());
            // Each push is read back under notification id 1, the id that both messages are posted
            // with.
            Notification notification = Shadows.shadowOf(notifications).getNotification(1);
            assertEquals(page, notification.extras.getString(Notification.EXTRA_TITLE));
            // The tap carries only the page and the link as JSON; msgID and title are left out.
            assertEquals(new JSONObject().put("page", page).put("link", "http://127.0.0.1/" + page).toString(),
                    Shadows.shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(SplashActivity.NOTIFICATION_PARAMS_KEY));
        }
    }

    private void push(String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", message));
        // Runs the receiver, which starts GcmIntentService; Robolectric only records started
        // services, so the last one is taken and its intent is handled here on the test thread.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = Shadows.shadowOf(app).getAllStartedServices();
        Intent service = started.get(started.size() - 1);
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }
}
