/*
 * Robolectric tests check that each tile on the Home tab, and Live TV in the menu, starts the
 * right screen with the right extras. Before each test, the servers start, the app is launched and
 * followed to the main screen, and the test waits until the "home" feed is stored and every tile
 * in it has an image URL. click scrolls the tile list to one position, forces a measure and layout
 * pass, taps that tile and returns the intent it started, or null if it started none.
 */
package com.sollavo.v2.fragments;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.text;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.activities.EmbeddedVideoActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.ShowDetailsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

// The Home tab: the station's tiles, each opening what it names
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private TabsBaseActivity main;
    /**
     * Home's tile list, read from the main screen once the activity has launched.
     */
    private RecyclerView tiles;

    @Before
    public void startApp() throws Exception {
        AppTesting.startServers();
        main = follow(launch(), TabsBaseActivity.class);
        tiles = (RecyclerView) main.findViewById(R.id.recyclerView);
        waitFor(new AppTesting.Check() {
            @Override public boolean done() {
                FeedModel feed = SollavoDataStore.getInstance().getFeed("home");
                // The feed != null guard keeps the loop off a feed that has not arrived; the first
                // tile with no image URL makes the wait go on.
                for (int i = 0; feed != null && i < feed.getTiles().size(); i++) {
                    if (feed.getTiles().get(i).getImageUrl() == null) return false;
                }
                return feed != null;
            }
        });
    }

    @After
    public void stopServers() {
        AppTesting.stopServers();
    }

    @Test
    public void theTilesShowTheStationsContentAndEachOpensWhatItNames() throws Exception {
        assertTrue(text(tiles), text(tiles).contains("Listen live"));

        // Tile 4 is a story and opens its page in WebActivity.
        Intent story = click(4);
        assertEquals(WebActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(StationServer.baseUrl() + "media/page.html", story.getStringExtra(WebActivity.WEB_URL_KEY));
        // no YouTube app here: the video's page
        assertEquals(WebActivity.class.getName(), click(5).getComponent().getClassName());

        // Tile 2 opens a past show's details.
        Intent again = click(2);
        assertEquals(ShowDetailsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("Sollavo Mornings", ((ShowModel) again.getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY)).getName());
        assertTrue(again.getBooleanExtra(ShowDetailsActivity.AUTOPLAY, false));
        // The default of true means that the extra must be present and false for this check to
        // pass.
        assertFalse(again.getBooleanExtra(ShowDetailsActivity.ENDLESS_KEY, true));

        // The hero tile passes the current show and the name "hero" for its shared-element
        // transition.
        Intent hero = click(0);
        assertEquals(SollavoDataStore.getInstance().getCurrentShow(), hero.getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY));
        assertEquals("hero", hero.getStringExtra(ShowDetailsActivity.SHAREDNAME_KEY));

        // The collection tile opens the podcasts list with the source and title as extras.
        Intent collection = click(6);
        assertEquals(PodcastsActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("podcasts", collection.getStringExtra("source"));
        assertEquals("All podcasts", collection.getStringExtra("title"));

        // an app not installed: its store page
        assertEquals("market://details?id=com.sollavo.tv", click(8).getDataString());

        // Tile 7 starts no activity; instead it switches the main pager to the Schedule page.
        assertNull(click(7));
        assertEquals(PageModel.Type.SCHEDULE, main.getTabsMenuAdapter().getPages().get(main.getViewPager().getCurrentItem()).getType());
    }

    @Test
    public void liveTvInTheMenuOpensTheStationsTv() throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_tv, 0);
        // Live TV opens the embedded video screen with the station's page URL.
        Intent tv = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(EmbeddedVideoActivity.class.getName(), tv.getComponent().getClassName());
        assertEquals(StationServer.baseUrl() + "media/page.html", tv.getStringExtra(WebActivity.WEB_URL_KEY));
    }

    private Intent click(final int position) throws Exception {
        // After scrolling, the row's holder exists only after a layout pass, so without the forced
        // pass below findViewHolderForAdapterPosition could return null.
        tiles.scrollToPosition(position);
        // laid out at once (a scene transition pauses the window's own layout passes)
        tiles.measure(View.MeasureSpec.makeMeasureSpec(tiles.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tiles.getHeight(), View.MeasureSpec.EXACTLY));
        tiles.layout(tiles.getLeft(), tiles.getTop(), tiles.getRight(), tiles.getBottom());
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A null return means the tap started no activity.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }
}
