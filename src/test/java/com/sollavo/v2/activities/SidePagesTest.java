/*
 * Opens each side page from the main screen's drawer and checks its list and what a row opens:
 * podcasts with search and continuous playback, a video's web page, the schedule with its day
 * headers and search, and the news and playlist feeds. Each started intent is read from the
 * activity's shadow instead of being run. Its extras can then be checked before the test starts it
 * by hand with AppTesting.start. Every test runs on a 1000 dp tall screen, set by the Config
 * qualifier.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.AppTesting.follow;
import static com.sollavo.testing.AppTesting.laidOut;
import static com.sollavo.testing.AppTesting.rows;
import static com.sollavo.testing.AppTesting.launch;
import static com.sollavo.testing.AppTesting.text;
import static com.sollavo.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

// The side pages, opened through the main screen's drawer
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SidePagesTest {

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
    }

    @After
    public void stopServers() {
        AppTesting.stopPlayback();
        AppTesting.stopServers();
    }

    // The found one (MP3) plays, then the next podcast of the page (HLS, its playlist's 2 s)
    @Test
    public void podcastsAreListedSearchedAndOnePlaysFromItsDetailsThenTheNext() throws Exception {
        PodcastsActivity podcasts = open("Podcasts", PodcastsActivity.class);
        RecyclerView list = rows(podcasts.getWindow().getDecorView(), R.id.listView, 2);
        // The list's whole text is the assertion message, so a failure shows which rows were
        // there.
        assertTrue(text(list), text(list).contains("Sollavo Talks #2"));

        ((SearchView) ((Toolbar) podcasts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_menu_item).getActionView())
                .setQuery("talks #1", false);
        // The query is set without being submitted. Once the list has laid out again, exactly one
        // podcast matches "talks #1".
        waitFor(laidOut(list));
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // The click's started intent is taken from the shadow and not run, so the target class and
        // the extras can be checked first.
        Intent details = Shadows.shadowOf(podcasts).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The identifier is read from the parcelled model carried under SHOW_MODEL_KEY.
        assertEquals("talks-1", ((ShowModel) details.getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY)).getIdentifier());
        assertTrue(details.getBooleanExtra("continuousPlay", false));
        assertEquals("podcasts", details.getStringExtra("source"));

        // Starting the checked intent opens the details page. It plays the found podcast and then,
        // with continuousPlay set, goes on to the next one in the page.
        AppTesting.start(details);
        AppTesting.waitForPlaying("Sollavo Talks #1");
        AppTesting.waitForPlaying("Sollavo Talks #2");
        // 2000 ms is the length of the second podcast, whose media is HLS.
        assertEquals(2000, PlaybackServiceHelper.getDuration());
    }

    @Test
    public void aVideoOpensItsPage() throws Exception {
        VideosActivity videos = open("Videos", VideosActivity.class);
        rows(videos.getWindow().getDecorView(), R.id.listView, 1).getChildAt(0).performClick();
        // no YouTube app here: the video's web page
        Intent page = Shadows.shadowOf(videos).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The expected URL is built on the stub's base URL, so it holds whatever port the stub was
        // given.
        assertEquals(StationServer.baseUrl() + "media/page.html", page.getStringExtra(WebActivity.WEB_URL_KEY));
    }

    @Test
    public void theScheduleListsTheWeekByDayAndAShowOpensItsDetails() throws Exception {
        ScheduleActivity schedule = open("Schedule", ScheduleActivity.class);
        RecyclerView list = rows(schedule.getWindow().getDecorView(), R.id.showsListView, 2);
        // Scrolling to the top and waiting for layout makes adapter positions 0 and 1 hold view
        // holders for the checks below.
        list.scrollToPosition(0);
        waitFor(laidOut(list));
        // a day's header, then its shows
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView instanceof TextView);
        // Position 1 is the first show under the first day's header.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = Shadows.shadowOf(schedule).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A show opened from the schedule carries both the AUTOPLAY and BY_SHOWS_KEY flags set to
        // true.
        assertTrue(details.getBooleanExtra(ShowDetailsActivity.AUTOPLAY, false));
        assertTrue(details.getBooleanExtra(ShowDetailsActivity.BY_SHOWS_KEY, false));

        // a show's whole name finds it
        ((SearchView) ((Toolbar) schedule.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_menu_item).getActionView())
                .setQuery("Midday Mix", false);
        AppTesting.row(list, 0);
        // The whole name keeps Midday Mix and filters out Drive Time.
        assertTrue(text(list), text(list).contains("Midday Mix") && !text(list).contains("Drive Time"));
    }

    @Test
    public void theNewsAndPlaylistPagesShowTheirPostsAndAPostOpensItsPage() throws Exception {
        NewsFeedActivity news = open("Station news", NewsFeedActivity.class);
        RecyclerView list = rows(news.getWindow().getDecorView(), R.id.newsFeedListView, 4);
        // Position 1 of the news list is the post whose page title is checked. The title extra is
        // read by its literal key.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent page = Shadows.shadowOf(news).getNextStartedActivity();
        assertEquals("Live session: Mara Vey", page.getStringExtra("com.sollavo.kiss.WebActivity.TITLE_KEY"));

        PlaylistActivity playlist = open("Recently played", PlaylistActivity.class);
        assertTrue(text(rows(playlist.getWindow().getDecorView(), R.id.newsFeedListView, 2)).contains("Northbound"));

        // the news page made anew in a new process, whose station's features are not to be had: its posts show
        AppTesting.newProcess();
        PreferencesHelper.getPreferences("sollavo_data_store").edit().clear().commit();
        AppTesting.stationData().getJSONArray("stations").getJSONObject(0).remove("features");
        // The first news page's own intent starts the page again.
        Activity again = AppTesting.start(news.getIntent());
        assertTrue(text(rows(again.getWindow().getDecorView(), R.id.newsFeedListView, 3)).contains("City Lights"));
    }

    // The main screen's drawer, then the page of that title
    private static <T extends Activity> T open(String title, Class<T> page) throws Exception {
        // The launched activity is followed to the main screen, and the side page is opened from
        // its drawer by title and returned as the given class.
        return AppTesting.openSidePage(follow(launch(), TabsBaseActivity.class), title, page);
    }
}
