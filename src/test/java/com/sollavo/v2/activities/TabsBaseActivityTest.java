/*
 * Checks the main screen under Robolectric against the local station stub. The tests cover tab
 * order and tab choice in an Arabic locale, the Home tab following the show that plays, the
 * subscription button against a stubbed billing service, and the drawer's station switch. Several
 * tests edit the stub's station data before launch, so the app reads the edited stations. Tabs are
 * read through the activity's tabs adapter and view pager, and shownTab maps the pager's current
 * item to its page type.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.playback;
import static com.sollavo.testing.AppTesting.rows;
import static com.sollavo.testing.AppTesting.text;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The main screen: its tabs in a right-to-left language, its subscription button, and the station switch in its drawer
@RunWith(RobolectricTestRunner.class)
public class TabsBaseActivityTest {

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
    }

    @After
    public void stopServers() {
        AppTesting.stopPlayback();
        AppTesting.stopServers();
    }

    @Test
    @Config(qualifiers = "ar")
    public void inRtlTheTabsRunFromTheRightAndTheAskedTabsOpen() throws Exception {
        // a push notification that names a page opens the app on that tab
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent carries notification parameters that name the favorites page, as a
        // push notification would.
        Intent push = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(SplashActivity.NOTIFICATION_PARAMS_KEY, "{\"page\": \"favorites\"}");
        final TabsBaseActivity main = follow(AppTesting.start(push), TabsBaseActivity.class);
        List<PageModel> pages = main.getTabsMenuAdapter().getPages();
        // In the right-to-left layout, the page of type HOME is the last in the pages list.
        assertEquals(PageModel.Type.HOME, pages.get(pages.size() - 1).getType());
        assertEquals(PageModel.Type.FAVORITES, shownTab(main));

        // Home's page-link tile opens the tab it names
        ((TabLayout) main.findViewById(R.id.menuItemTabs)).getTabAt(pages.size() - 1).select();
        // The wait needs three things: the home feed loaded, a click URL on its tile at index 6,
        // and a view holder at adapter position 7. Scrolling on each check asks the list to lay
        // that row out.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() {
                FeedModel feed = SollavoDataStore.getInstance().getFeed("home");
                // The fragment at index 5 is the one whose recycler is read.
                RecyclerView tiles = (RecyclerView) main.getTabsMenuAdapter().getTotalFragments().get(5).getView().findViewById(R.id.recyclerView);
                tiles.scrollToPosition(7);
                return feed != null && feed.getTiles().get(6).getClickUrl() != null && tiles.findViewHolderForAdapterPosition(7) != null;
            }
        });
        View pageLink = ((RecyclerView) main.getTabsMenuAdapter().getTotalFragments().get(5).getView().findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(7).itemView;
        // Clicking that tile switches the pager to the Schedule page.
        pageLink.performClick();
        assertEquals(PageModel.Type.SCHEDULE, shownTab(main));
    }

    // A station whose tabs name no Home page: in RTL the app's own Home is the last tab; it follows the shows played one after the other.
    // Each slot's recordings get a link of their own, so that the shows that follow each other, whichever they are at this hour,
    // are of other slots, and so of other names
    @Test
    @Config(qualifiers = "ar")
    public void inRtlTheAppsOwnHomeTabShowsTheShowPlaying() throws Exception {
        JSONObject station = AppTesting.stationData().getJSONArray("stations").getJSONObject(0);
        // The first page in the features' pages is removed before launch.
        station.getJSONObject("features").getJSONArray("pages").remove(0);
        for (int i = 0; i < station.getJSONArray("schedule").length(); i++) {
            JSONObject slot = station.getJSONArray("schedule").getJSONObject(i);
            if (slot.has("onDemandUrl")) {
                // Adding ?slot= and the slot's id gives each recording a URL of its own, even
                // where slots shared one.
                slot.put("onDemandUrl", slot.getString("onDemandUrl") + "?slot=" + slot.getString("id"));
            }
        }
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        // last is the index of the app's own Home tab, the final tab in this layout.
        int last = main.getTabsMenuAdapter().getPages().size() - 1;
        assertEquals(PageModel.Type.HOME, shownTab(main));
        AppTesting.openPastShow(main, "Sollavo Mornings");
        AppTesting.waitForPlaying("Sollavo Mornings");
        // next is the name the helper returns for the show that follows Sollavo Mornings.
        String next = AppTesting.waitForNextShow("Sollavo Mornings");
        ((TabLayout) main.findViewById(R.id.menuItemTabs)).getTabAt(last).select();
        // Idling the main looper lets the tab selection take effect before the fragment's view is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        final View home = main.getTabsMenuAdapter().getTotalFragments().get(last).getView();
        // Home's text begins with the playing show's name on a line of its own.
        assertTrue(text(home), text(home).startsWith(next + "\n"));
        final String after = AppTesting.waitForNextShow(next);
        // After the following change, Home's text must move on to that show as well.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return text(home).startsWith(after + "\n"); }
        });
    }

    @Test
    public void theSubscriptionButtonBuysOnlyWhenTheStorePays() throws Exception {
        // The latch is counted down when the stub is asked for a buy intent. The call may come
        // from another thread, so the test waits on the latch.
        final CountDownLatch asked = new CountDownLatch(1);
        IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // The stub's own answer is returned unchanged, and the call is only recorded.
                Bundle answer = super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
                asked.countDown();
                return answer;
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A bind with the billing action to that package connects the app to this stub.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        final TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);

        // unpaid: the store is asked for "sub1", and no purchase follows
        main.findViewById(R.id.buyImage).performClick();
        // The short sleep gives the app time to act on the unpaid answer. With no intent sender
        // request, no purchase screen was started.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertNull(Shadows.shadowOf(main).getLastIntentSenderRequest());

        // After setPaid the same button must end in a purchase request.
        store.setPaid(main);
        main.findViewById(R.id.buyImage).performClick();
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return Shadows.shadowOf(main).getLastIntentSenderRequest() != null; }
        });
        ShadowActivity.IntentSenderRequest purchase = Shadows.shadowOf(main).getLastIntentSenderRequest();
        // The purchase request is made with request code 111.
        assertEquals(111, purchase.requestCode);
    }

    @Test
    public void theDrawerSwitchesToTheOtherStation() throws Exception {
        TabsBaseActivity main = follow(launch(), TabsBaseActivity.class);
        // A plain launch carries no AUTOPLAY_KEY. The switched station's intent does, as checked
        // at the end.
        assertFalse(main.getIntent().hasExtra(DrawerBaseActivity.AUTOPLAY_KEY));
        AppTesting.waitForPlaying(SollavoDataStore.getInstance().getCurrentShow().getName());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView stations = rows(drawer, R.id.stationList, 2);
        // Each row's text is the station's name, then its description, each on its own line.
        assertEquals("Sollavo Radio\nThe hits of the city\nSollavo Gold\nClassics all day\n", text(stations));
        assertTrue(stations.getChildAt(0).isSelected());

        // the current station: nothing changes
        stations.getChildAt(0).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        assertFalse(main.isFinishing());

        // This is the count of onEnd calls so far, so the wait below sees the one caused by the
        // switch.
        final int ends = StationServer.recorded("onEnd").size();
        drawer.openDrawer(GravityCompat.START, false);
        stations.getChildAt(1).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        // The switch goes through the splash screen to a new main screen.
        final TabsBaseActivity gold = follow(follow(main, SplashActivity.class), TabsBaseActivity.class);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() {
                // The wait needs three things: playback, a new onEnd record, and the new station's
                // content on screen.
                return playback() != null && StationServer.recorded("onEnd").size() > ends && text(gold.getWindow().getDecorView()).contains("Gold Classics");
            }
        });
        assertEquals("Sollavo Gold", String.valueOf(((Toolbar) gold.findViewById(R.id.toolbar)).getTitle()));
        assertTrue(gold.getIntent().getBooleanExtra(DrawerBaseActivity.AUTOPLAY_KEY, false));
    }

    private static PageModel.Type shownTab(TabsBaseActivity main) {
        // Returns the type of the page at the pager's current index.
        return main.getTabsMenuAdapter().getPages().get(main.getViewPager().getCurrentItem()).getType();
    }
}
