/*
 * Robolectric tests that drive the Lorrino SDK against a local LorrinoServer started for each
 * test. setUp clears the static instances of Lorrino and DataStorage, start declares triggers, a
 * case, dynamic objects and actions before ready, and the observer records every LorrinoResponse.
 * The SDK answers asynchronously, so tests block in until, which idles the main looper and polls a
 * condition. They then check the responses, the requests the server recorded per endpoint and the
 * dialogs Robolectric saw shown.
 */
package com.lorrino.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrino.R;
import com.lorrino.model.DataStorage;
import com.lorrino.model.LorrinoAction;
import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoSessionParams;
import com.lorrino.network.model.response.DataInfo;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.server.LorrinoServer;
import com.lorrino.view.LorrinoOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LorrinoTest {

    private LorrinoServer server;
    private Activity activity;
    private Lorrino lorrino;
    private LorrinoSessionParams params;
    /**
     * Both lists belong to one test, since JUnit makes a new instance for each test method;
     * appActions holds the names of the app actions in the order they ran.
     */
    private final List<String> appActions = new ArrayList<>();
    private final List<LorrinoResponse> responses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LorrinoServer.start();
        // The fake server's address is published as the lorrino.baseUrl system property and
        // cleared in tearDown, so a later test never sees a stopped server's address.
        System.setProperty("lorrino.baseUrl", server.baseUrl());
        // Nulling each class's static instance field makes the next getInstance build a new
        // object, so no state from an earlier test carries over.
        for (Class<?> c : new Class<?>[]{Lorrino.class, DataStorage.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // params exists before start so that a test can change params.settings first (offline,
        // disabled onLaunch, production).
        params = new LorrinoSessionParams(false, activity);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("lorrino.baseUrl");
    }

    /** Starts Lorrino the way the app's LorrinoManager does; returning = an earlier run of this version saved it. */
    private void start(String apiKey, boolean returning, LorrinoAction... more) {
        if (returning) {
            // Saving the running version is what makes the start a returning one; without it the
            // first-launch onboarding checked in firstLaunchShowsTheOnboardingExperienceThenSyncs
            // is shown.
            new UserInfoProvider(activity).saveOldVersion();
        }
        lorrino = Lorrino.getInstance(activity, apiKey, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                responses.add((LorrinoResponse) data);
            }
        });
        // The triggers, the case and the two dynamic objects with their defaults are all declared
        // on params.data before setSessionParams and ready, which comes last.
        for (String trigger : new String[]{"firstime", "longplay", "playlist"}) {
            params.data.defineAppTrigger(trigger);
        }
        params.data.defineCase("button_color", 3);
        params.data.defineDynamicObject("greeting", LorrinoDObjType.STRING, "Hi");
        params.data.defineDynamicObject("volume", LorrinoDObjType.INTEGER, 7);
        lorrino.addActions(action("Start playing"), action("Stop playing"), action("Switch to playlist"));
        // The extra actions are added in a second call after the three base ones, and a test may
        // repeat a base name, as sessionSyncsAndDefinesWhatTheAppDeclared does with Stop playing.
        lorrino.addActions(more);
        lorrino.setSessionParams(params);
        lorrino.ready();
    }

    private LorrinoAction action(final String name) {
        return new LorrinoAction(name, new LorrinoOnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's own onClick runs first, then the trigger is reported complete,
                // then the name is recorded, so a test sees an action only after completion was
                // reported.
                super.onClick(v);
                lorrino.endAppTriggerWithCompletion(true);
                appActions.add(name);
            }
        });
    }

    private void session(LorrinoAction... more) {
        start("sollavo", true, more);
        await(LorrinoResponseType.SESSION_STARTED, 1);
        await(LorrinoResponseType.ON_LAUNCH_DISPLAYED, 1);
    }

    private List<LorrinoResponse> of(LorrinoResponseType type) {
        List<LorrinoResponse> found = new ArrayList<>();
        // The loop walks a copy, so the observer adding a response in the meantime cannot disturb
        // the iteration.
        for (LorrinoResponse r : new ArrayList<>(responses)) {
            if (r.getType() == type) {
                found.add(r);
            }
        }
        return found;
    }

    private void until(Callable<Boolean> condition) {
        try {
            // At most 500 rounds, each advancing the main looper by 10 ms and then sleeping 10 ms
            // of real time for work on other threads, so a condition gets roughly five seconds;
            // any exception from the condition becomes an AssertionError.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached only when no round saw the condition true.
        fail("timed out");
    }

    private LorrinoResponse await(final LorrinoResponseType type, final int count) {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // count is 1-based: await(SESSION_STARTED, 2) waits for a second such response and
                // returns of(...).get(1), even if a third has arrived meanwhile.
                return of(type).size() >= count;
            }
        });
        return of(type).get(count - 1);
    }

    /** Waits for a dialog other than the one given to be showing and returns it. */
    private Dialog dialogAfter(final Dialog previous) {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Passing null accepts any showing dialog; passing the earlier dialog waits for a
                // new one, because the latest dialog stays the old one until another is shown.
                return d != null && d != previous && d.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    // Whether the SDK logged a line holding that text
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lorrino")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static View find(View view, Object textOrClass) {
        // Searches depth-first in child order. A Class matches only that exact runtime class, not
        // its subclasses, and a String matches the text of any TextView, buttons included; the
        // first match wins, and null means none.
        if (textOrClass.equals(view.getClass()) || view instanceof TextView && textOrClass.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), textOrClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        // Idling after the click lets posted work such as paging, dismissal or a started activity
        // settle before the caller asserts; a label that is not found fails with a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> last(String endpoint) {
        List<Map<String, Object>> requests = server.requests(endpoint);
        // Throws if the endpoint recorded no request, which fails the test.
        return requests.get(requests.size() - 1);
    }

    // requests of one endpoint run in parallel: find the one about a case
    private Map<String, Object> forCase(String endpoint, String caseName) {
        for (Map<String, Object> request : server.requests(endpoint)) {
            if (caseName.equals(request.get("caseName"))) return request;
        }
        throw new AssertionError("no " + endpoint + " for " + caseName);
    }

    @Test
    public void sessionSyncsAndDefinesWhatTheAppDeclared() {
        session(action("Stop playing"), action("Pause"));
        // The define responses are awaited so that the defineActions and defineMoments requests
        // are recorded before they are read.
        await(LorrinoResponseType.SESSION_RESTARTED, 1);
        await(LorrinoResponseType.MOMENT_DEFINE, 1);
        await(LorrinoResponseType.ACTION_DEFINE, 1);
        Map<String, Object> sync = last("sync.php");
        assertEquals("sollavo", sync.get("appoveAPIKey"));
        assertEquals("4.1.6", sync.get("appVersion"));
        assertEquals("true", sync.get("debugMode"));
        assertEquals(1, server.requests("subSync.php").size());
        assertTrue(last("defineActions.php").toString().contains("name=Switch to playlist"));
        assertTrue(last("defineActions.php").toString().contains("name=Pause"));
        assertTrue(last("defineMoments.php").toString().contains("name=OnBoarding"));
        // The triggers response carries a map from trigger name to a flag.
        assertEquals(true, ((Map<?, ?>) of(LorrinoResponseType.APP_TRIGGERS_DEFINED).get(0).getAdditionalData()).get("playlist"));
        // For a returning user, the launch response's data is false.
        assertEquals(Boolean.FALSE, of(LorrinoResponseType.ON_LAUNCH_DISPLAYED).get(0).getAdditionalData());
    }

    @Test
    public void appTriggerMomentPagesAndRunsTheAppsAction() {
        session();
        lorrino.showAppTrigger("playlist");
        Dialog moment = dialogAfter(null);
        assertEquals("playlist", await(LorrinoResponseType.APP_TRIGGER_DISPLAYED, 1).getDescription());
        assertEquals("playlist^1", last("visit.php").get("caseName"));
        ViewPager pager = (ViewPager) find(moment.getWindow().getDecorView(), ViewPager.class);
        // Next and Back move the moment's pager one page each way; Play on the second page closes
        // the moment, runs the app action bound to it and reports a goal for state 1.
        click(moment, "Next");
        assertEquals(1, pager.getCurrentItem());
        click(moment, "Back");
        assertEquals(0, pager.getCurrentItem());
        click(moment, "Next");
        click(moment, "Play");
        assertFalse(moment.isShowing());
        assertEquals("[Start playing]", appActions.toString());
        await(LorrinoResponseType.GOAL_REACH, 1);
        assertEquals("playlist", last("goalReached.php").get("caseName"));
        assertEquals("1", last("goalReached.php").get("stateNumber"));
    }

    @Test
    public void momentEndButtonSendsItsEventAndRedirectOpensTheStore() {
        session();
        lorrino.showAppTrigger("playlist");
        Dialog first = dialogAfter(null);
        // Close dismisses the moment and sends its event, named after the trigger.
        click(first, "Close");
        assertFalse(first.isShowing());
        await(LorrinoResponseType.EVENT, 1);
        assertEquals("playlist_closed", last("event.php").get("eventName"));

        lorrino.showAppTrigger("playlist");
        // The first dialog stays the latest one until the second shows, so it is passed to
        // dialogAfter.
        Dialog second = dialogAfter(first);
        click(second, "Rate us");
        assertFalse(second.isShowing());
        // The redirect opens the store through a VIEW intent started from the activity, not
        // through a dialog.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bralevio.wls_39463805.rc", store.getDataString());
    }

    @Test
    public void firstLaunchShowsTheOnboardingExperienceThenSyncs() {
        // returning is false and no version was saved, so the onboarding experience is shown.
        start("sollavo", false);
        Dialog onboarding = dialogAfter(null);
        assertTrue(find(onboarding.getWindow().getDecorView(), "Welcome to Sollavo Radio") != null);
        await(LorrinoResponseType.SESSION_STARTED, 1);
        await(LorrinoResponseType.EXPERIENCE_VISIT, 1);
        assertEquals(1.0, last("visitExp.php").get("type"));
        click(onboarding, "Start");
        assertFalse(onboarding.isShowing());
    }

    @Test
    public void newVersionShowsWhatsNewOnce() {
        new UserInfoProvider(activity).saveOldVersion();
        // The saved version is the build's own, and the package then reports a newer one;
        // returning stays false so that start does not overwrite the saved version.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "4.2.0";
        start("sollavo", false);
        Dialog news = dialogAfter(null);
        assertTrue(find(news.getWindow().getDecorView(), "New in this version: podcasts") != null);
        assertEquals("4.1.6", last("getExperience.php").get("userLastAppVersion"));
        await(LorrinoResponseType.SESSION_STARTED, 1);
        // Once the session has started, the stored version has moved to the new one.
        assertEquals("4.2.0", new UserInfoProvider(activity).getOldAppVersion());
    }

    @Test
    public void deepLinkOpensItsExperience() {
        // The launching intent carries the link; its c and o query values reach visitExp.php as
        // code and typeCode, and the intent's data is cleared afterwards.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sollavo://open?c=spring&o=newsletter")));
        start("sollavo", true);
        Dialog link = dialogAfter(null);
        assertTrue(find(link.getWindow().getDecorView(), "Spring contest: win tickets") != null);
        await(LorrinoResponseType.EXPERIENCE_VISIT, 1);
        Map<String, Object> visit = last("visitExp.php");
        assertEquals("spring", visit.get("code"));
        assertEquals("newsletter", visit.get("typeCode"));
        assertNull(activity.getIntent().getData());
    }

    @Test
    public void casesAndDynamicObjectsTakeTheServersAssignmentOnceDefined() {
        session();
        // The definitions are awaited before restartSession. Right after it the default greeting
        // comes back, and only after the second session start do the case and objects take the
        // server's values.
        await(LorrinoResponseType.SESSION_RESTARTED, 1);
        await(LorrinoResponseType.CASE_DEFINE, 1);
        await(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, 2);
        lorrino.restartSession();
        assertEquals("Hi", lorrino.valueForDynamicObjectWithoutVisit("greeting"));
        await(LorrinoResponseType.SESSION_STARTED, 2);

        int index = lorrino.stateIndexForCaseWithVisit("button_color");
        assertEquals(server.assigned("button_color"), String.valueOf(index));
        // The Without calls read the same state but add no visit, so there are two visits in all:
        // one for the case and one for greeting.
        assertEquals(index, lorrino.stateIndexForCaseWithoutVisit("button_color"));
        assertEquals("Welcome back", lorrino.valueForDynamicObject("greeting"));
        assertEquals(7, lorrino.valueForDynamicObjectWithoutVisit("volume"));
        await(LorrinoResponseType.CASE_VISIT, 2);
        assertEquals(2, server.requests("visit.php").size());
        assertEquals(String.valueOf(index), forCase("visit.php", "button_color").get("stateNumber"));
        forCase("visit.php", "greeting");
    }

    @Test
    public void goalsAndEventsReachTheServer() {
        session();
        await(LorrinoResponseType.CASE_DEFINE, 1);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("station", "Sollavo");
        // One event with attributes, then one goal for a case and one for a trigger; the case's
        // goal carries the state the server assigned, and the trigger's carries state 1.
        lorrino.eventWithAttributes("played", attributes);
        await(LorrinoResponseType.EVENT, 1);
        lorrino.goalReached("button_color");
        lorrino.goalReachedForAppTrigger("playlist");
        await(LorrinoResponseType.GOAL_REACH, 2);
        assertEquals("{station=Sollavo}", last("event.php").get("eventAttributes").toString());
        assertEquals(server.assigned("button_color"), forCase("goalReached.php", "button_color").get("stateNumber"));
        assertEquals("1", forCase("goalReached.php", "playlist").get("stateNumber"));
    }

    @Test
    public void userInfoAndSnapshotAreUploaded() {
        session();
        Map<String, Object> info = new HashMap<>();
        info.put("name", "Ann");
        lorrino.shareUserInfo(info);
        await(LorrinoResponseType.SHARE_USER_INFO, 1);
        assertEquals("{name=Ann}", last("userInfo.php").get("userInfo").toString());

        // The snapshot request names the case, the session id given by the fake server and a
        // positive stateImage number.
        lorrino.takeSnapShot("button_color");
        await(LorrinoResponseType.TAKE_SNAPHOT, 1);
        Map<String, Object> snapshot = last("takeSnapShot.php");
        assertEquals("button_color", snapshot.get("caseName"));
        assertEquals("YES", snapshot.get("isNewState"));
        assertEquals("s1", snapshot.get("sessionID"));
        assertTrue((Integer) snapshot.get("stateImage") > 0);
    }

    @Test
    public void faqScreenFiltersAndOpensAnEntry() {
        start("sollavo", true);
        lorrino.showFAQ("help");
        await(LorrinoResponseType.SHOW_FAQ, 1);
        Dialog faq = ShadowDialog.getLatestDialog();
        // The FAQ dialog's title and three entries come from the server, and the divider of entry
        // 1 is checked on a freshly built row.
        assertEquals("Help", ((TextView) faq.findViewById(R.id.txt_faq_title)).getText().toString());
        ListView list = (ListView) faq.findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        assertEquals("How do I listen live?", ((DataInfo) list.getItemAtPosition(1)).title);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.v_divider).getVisibility());

        ((EditText) faq.findViewById(R.id.et_search)).setText("alarm");
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        Dialog entry = dialogAfter(faq);
        assertTrue(find(entry.getWindow().getDecorView(), "Open Alarm in the menu and pick a time") != null);
        assertTrue(faq.isShowing());
    }

    @Test
    public void refusedSyncLeavesTheSessionFailed() {
        // The server refuses this API key: the launch response reports false, no session starts
        // and triggers show nothing, while restartSession calls sync.php again.
        start("nobody", true);
        assertEquals(Boolean.FALSE, await(LorrinoResponseType.ON_LAUNCH_DISPLAYED, 1).getAdditionalData());
        assertTrue(of(LorrinoResponseType.SESSION_STARTED).isEmpty());
        lorrino.showAppTrigger("playlist");
        assertNull(ShadowDialog.getLatestDialog());
        lorrino.restartSession();
        await(LorrinoResponseType.ON_LAUNCH_DISPLAYED, 2);
        assertEquals(2, server.requests("sync.php").size());
    }

    @Test
    public void unknownTriggerShowsNothingAndSaysSo() {
        session();
        // An unknown trigger sends no visit and only logs under the Lorrino tag.
        lorrino.showAppTrigger("nope");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.requests("visit.php").isEmpty());
        assertTrue(logged("moment name: nope is not found"));
    }

    @Test
    public void momentWhoseFirstImageFailsStillOpens() {
        session();
        lorrino.showAppTrigger("promo");
        Dialog promo = dialogAfter(null);
        assertTrue(find(promo.getWindow().getDecorView(), "Tonight's show") != null);
        click(promo, "OK");
        // its first image has no url at all
        lorrino.showAppTrigger("quiet");
        Dialog quiet = dialogAfter(promo);
        assertTrue(find(quiet.getWindow().getDecorView(), "Quiet hours") != null);
    }

    @Test
    public void offlineFirstLaunchStartsTheSessionWithTheOfflineOnboarding() {
        // In offline mode a first launch looks up the onboarding JSON by name, finds none, and the
        // launch response reports false.
        params.settings.setOfflineMode(true);
        start("sollavo", false);
        assertEquals(Boolean.FALSE, await(LorrinoResponseType.ON_LAUNCH_DISPLAYED, 1).getAdditionalData());
        assertTrue(logged("no json with such name: OnBoarding^1.0.json"));
    }

    @Test
    public void disabledOnboardingStaysHiddenWhenTheServerKnowsNoImages() {
        // With onLaunch disabled and a server that knows no images for this key, the session
        // starts without any dialog.
        params.settings.setDisabledOnLaunch(true);
        start("plain", true);
        await(LorrinoResponseType.SESSION_STARTED, 1);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dynamicObjectTheServerHasNoValueForGivesItsDefault() {
        // In production mode the server has no value for the objects, so both defaults come back.
        params.settings.setInProduction(true);
        session();
        assertEquals("Hi", lorrino.valueForDynamicObject("greeting"));
        assertEquals(7, lorrino.valueForDynamicObjectWithoutVisit("volume"));
    }

    @Test
    public void faqShownAgainOpensAnEntryOnce() {
        start("sollavo", true);
        lorrino.showFAQ("help");
        await(LorrinoResponseType.SHOW_FAQ, 1);
        ShadowDialog.getLatestDialog().dismiss();
        // The first FAQ is dismissed and the looper idled, so the dismissal is processed before
        // the FAQ is asked for again.
        shadowOf(Looper.getMainLooper()).idle();
        lorrino.showFAQ("help");
        await(LorrinoResponseType.SHOW_FAQ, 2);
        Dialog faq = ShadowDialog.getLatestDialog();
        int shown = ShadowDialog.getShownDialogs().size();
        ((ListView) faq.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        dialogAfter(faq);
        // One click on the re-shown FAQ adds exactly one shown dialog, the entry.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void faqRefusedInLandscapeShowsOnceUpright() {
        start("sollavo", true);
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // In landscape the FAQ is refused, with false as the response data; upright again it
        // shows, with true.
        display.setRotation(Surface.ROTATION_90);
        lorrino.showFAQ("help");
        assertEquals(false, await(LorrinoResponseType.SHOW_FAQ, 1).getAdditionalData());
        display.setRotation(Surface.ROTATION_0);
        lorrino.showFAQ("help");
        assertEquals(true, await(LorrinoResponseType.SHOW_FAQ, 2).getAdditionalData());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
