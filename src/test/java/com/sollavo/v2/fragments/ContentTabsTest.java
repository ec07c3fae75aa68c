/*
 * Robolectric tests drive the main tabbed screen the way a person would and check what it starts,
 * posts or stores. Each test launches the app, follows it to TabsBaseActivity and keeps that
 * activity in main, which showTab, search and toolbarItem all read. showTab selects a tab and
 * waits until its fragment is resumed and laid out, then returns the fragment's view. The tests
 * act on that view and check the started intents, alarms, notifications, toasts and the reminders
 * and favorites singletons. Servers start before each test; playback and servers stop after it.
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

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.stubs.StationServer;
import com.sollavo.testing.AppTesting;
import com.sollavo.v2.activities.ScheduleActivity;
import com.sollavo.v2.activities.ShowDetailsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.view.FeedCardView;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.ShowCellView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

// The News, Playlist, Listen again, Reminders and Favorites tabs of the main screen
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ContentTabsTest {

    /**
     * The activity under test; each test assigns it before calling showTab, search or toolbarItem,
     * and the reminders test assigns it again after its Schedule part.
     */
    private TabsBaseActivity main;

    @Before
    public void startServers() throws Exception {
        AppTesting.startServers();
    }

    @After
    public void stopServers() {
        // Playback is stopped here as well, because several tests leave the main screen running
        // when they end.
        AppTesting.stopPlayback();
        AppTesting.stopServers();
    }

    @Test
    public void theNewsTabShowsThePostsWithAdRowsAndAPullRefreshesThem() throws Exception {
        main = follow(launch(), TabsBaseActivity.class);
        View news = showTab(1);
        // By the ad rule below, four rows mean three posts and one ad: posts at 0 and 1, the ad at
        // 2, and the third post at 3.
        final RecyclerView list = AppTesting.rows(news, R.id.newsFeedListView, 4);
        // ads: the first after 2 posts, then one every 4 posts
        assertFalse(list.findViewHolderForAdapterPosition(2).itemView instanceof FeedCardView);
        assertEquals("City Lights\nThe Parallels\n", text(list.findViewHolderForAdapterPosition(3).itemView));

        // The first post links to a page, so its tap opens WebActivity with the page's URL.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(StationServer.baseUrl() + "media/page.html", page.getStringExtra(WebActivity.WEB_URL_KEY));
        // a song post opens nothing
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // A refresh with unchanged data must not append rows: the count stays at four.
        refresh(news);
        assertEquals(4, list.getAdapter().getItemCount());

        // more stories, read further down; new ones there show the button, which stays while the list scrolls, until its top
        JSONArray posts = AppTesting.stationData().getJSONArray("stations").getJSONObject(0).getJSONArray("posts");
        // Each copy goes through toString so that changing its title leaves post 2 untouched; this
        // makes eleven posts, and with an ad after 2 posts and then one every 4 posts the list has
        // 14 rows.
        for (int i = 0; i < 8; i++) {
            posts.put(new JSONObject(posts.getJSONObject(2).toString()).put("title", "Story " + i));
        }
        refresh(news);
        // The list is left at its bottom first, so the next story arrives while the reader is away
        // from the top.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(AppTesting.laidOut(list));
        // A single new story on the refresh while scrolled down is what makes the new-stories
        // button appear.
        posts.put(new JSONObject(posts.getJSONObject(2).toString()).put("title", "Story 8"));
        refresh(news);
        View button = news.findViewById(R.id.newsfeedNewStoriesButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        // A small scroll upward is not the top, so the button must stay.
        list.scrollBy(0, -10);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Only reaching position 0 hides the button.
        list.scrollToPosition(0);
        waitFor(AppTesting.laidOut(list));
        assertEquals(View.GONE, button.getVisibility());
    }

    // A pull on the page's list, until its answer is in
    private static void refresh(View page) throws Exception {
        // This is the layout that holds the news list; the helper also serves the Playlist and
        // other pages that use the same ids.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.newsFeedListViewRefresh);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private field; if that field is renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The refreshing flag is set first, as a real pull would set it, so the wait below has a
        // flag to watch clear; without it the wait could return before the answer arrives.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The page clears the refreshing flag once the reload has finished, so the callers' counts
        // are read after that.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return !swipe.isRefreshing(); }
        });
    }

    @Test
    public void theListenAgainTabListsThePastShowsByDayAndSearchFindsOneThatOpensItsDetails() throws Exception {
        main = follow(launch(), TabsBaseActivity.class);
        // Tab 3 is Listen again; its list needs at least a header and one show.
        final RecyclerView list = AppTesting.rows(showTab(3), R.id.showsListView, 2);
        // a day's header, then its shows
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView instanceof TextView);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView instanceof ShowCellView);

        // Passing false leaves the query unsubmitted, so the list is filtered as the text changes.
        main.getSearchViewForFragments().setQuery("mix", false);
        waitFor(AppTesting.laidOut(list));
        // The list's text is also the assertion message, so a failure shows what the filter left.
        assertTrue(text(list), text(list).contains("Midday Mix") && !text(list).contains("Drive Time"));
        // The full name must find the show just as the lower-case partial word does.
        main.getSearchViewForFragments().setQuery("Midday Mix", false);
        waitFor(AppTesting.laidOut(list));
        assertTrue(text(list), text(list).contains("Midday Mix") && !text(list).contains("Drive Time"));
        // Position 1 is the show under the day's header at position 0.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Midday Mix", ((ShowModel) details.getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY)).getName());
        // The default of false means that the extra must be present and true for this check to
        // pass.
        assertTrue(details.getBooleanExtra(ShowDetailsActivity.AUTOPLAY, false));
        assertTrue(details.getBooleanExtra(ShowDetailsActivity.BY_SHOWS_KEY, false));
    }

    @Test
    public void withTheStationDownTheListenAgainTabShowsTheConnectionErrorAndItsRetryLoadsTheShows() throws Exception {
        main = follow(launch(), TabsBaseActivity.class);
        // The URL is kept so that its port can be reused when the server restarts.
        String url = StationServer.baseUrl();
        StationServer.stop();
        final View listenAgain = showTab(3);
        // The error shows only after the failed request returns, so the test waits rather than
        // checking at once.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() { return listenAgain.findViewById(R.id.errorContainer).getVisibility() == View.VISIBLE; }
        });
        assertTrue(text(listenAgain), text(listenAgain).contains("Can't connect."));

        // The regex keeps the digits between the last colon and the trailing slash; for example a
        // URL ending in ":8080/" gives 8080. Restarting on the same port lets the app's stored
        // base URL reach the server again.
        StationServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1")));
        listenAgain.findViewById(R.id.errorContainerRetryButton).performClick();
        // After the retry the shows load into the list, and the error container is hidden again.
        AppTesting.rows(listenAgain, R.id.showsListView, 2);
        assertEquals(View.GONE, listenAgain.findViewById(R.id.errorContainer).getVisibility());
    }

    // Set with "Remind me" on two coming shows' pages of the Schedule side page (on the second twice), not offered on a past
    // show's page; at a reminder's time its notification shows. At a phone's width the toolbar keeps Edit and the search icon on
    // screen; the search finds reminders by their show's name; Edit and Done swap, the search opens and collapses
    @Test
    public void remindersAreListedAndDeletedInEditModeFromTheToolbar() throws Exception {
        // This first activity is used only for the Schedule side page, the past show and the
        // system services; the tab checks use a fresh launch.
        TabsBaseActivity first = follow(launch(), TabsBaseActivity.class);
        ScheduleActivity schedule = AppTesting.openSidePage(first, "Schedule", ScheduleActivity.class);
        RecyclerView week = AppTesting.rows(schedule.getWindow().getDecorView(), R.id.showsListView, 2);
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            AppTesting.row(week, 1 + i).performClick(); // under the header of the week's last day, which comes first
            ShowDetailsActivity details = (ShowDetailsActivity) AppTesting.start(Shadows.shadowOf(schedule).getNextStartedActivity());
            names[i] = ((ShowModel) details.getIntent().getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY)).getName();
            // The first show's page is tapped once and the second show's page twice; the count of
            // two reminders checked later shows that the second tap leaves exactly one reminder
            // for that show.
            for (int tap = 0; tap <= i; tap++) {
                details.findViewById(R.id.showDetailsActionBar).findViewWithTag(KissActionBar.ActionBarItemType.RemindMe).performClick();
            }
        }
        // A past show's action bar has no view tagged RemindMe at all.
        assertNull(AppTesting.openPastShow(first, "Sollavo Mornings").findViewById(R.id.showDetailsActionBar)
                .findViewWithTag(KissActionBar.ActionBarItemType.RemindMe));
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) first.getSystemService(Context.ALARM_SERVICE));
        // Only the earliest scheduled alarm is fired.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs the work posted by the alarm, so its notification is posted
        // before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) first.getSystemService(Context.NOTIFICATION_SERVICE);
        String reminded = Shadows.shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
        // Which of the two shows comes first is not fixed by this test, so either name is
        // accepted.
        assertTrue(reminded, reminded.equals(names[0]) || reminded.equals(names[1]));

        // the main screen again: its toolbar and lists as a person sees them
        main = follow(launch(), TabsBaseActivity.class);
        View reminders = showTab(4);
        final ListView list = (ListView) reminders.findViewById(R.id.itemsList);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(text(list), text(list).contains(names[0]) && text(list).contains(names[1]));

        // The text after the first space is used, upper-cased, so the search must ignore case; for
        // a name like "Midday Mix" the query is "MIX". The assertion below relies on that word
        // matching only names[1].
        String word = names[1].substring(names[1].indexOf(' ') + 1).toUpperCase();
        SearchView search = search();
        search.setQuery(word, false);
        waitFor(AppTesting.laidOut(list));
        assertTrue(text(list), text(list).contains(names[1]) && !text(list).contains(names[0]));
        // A query that matches nothing empties the adapter, and an empty query brings both
        // reminders back.
        search.setQuery("zzz", false);
        assertEquals(0, list.getAdapter().getCount());
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getCount());
        // Moving to another tab must collapse the expanded search.
        showTab(5);
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).hasExpandedActionView());
        showTab(4);

        // in edit mode a found row's delete removes that reminder only
        toolbarItem(R.id.action_edit).performClick();
        search = search();
        search.setQuery(word, false);
        waitFor(AppTesting.laidOut(list));
        // With the filter on, the only visible row is names[1], so its delete must leave names[0]
        // alone.
        list.getChildAt(0).findViewById(R.id.cellDeleteButton).performClick();
        assertEquals(names[0], RemindersManager.getInstance().getReminders().get(0).getShow().getName());
        search.setQuery("", false);
        waitFor(AppTesting.laidOut(list));
        // With the filter cleared, the first row is the remaining reminder.
        list.getChildAt(0).findViewById(R.id.cellDeleteButton).performClick();
        assertEquals(0, RemindersManager.getInstance().getReminders().size());
        // With no reminders left, the empty-list text is shown.
        assertEquals(View.VISIBLE, reminders.findViewById(R.id.noItemsTextView).getVisibility());
        showTab(5);
        showTab(4);
        // Done turns edit mode off; toolbarItem then waits until Edit is back on screen and fails
        // if it never returns.
        toolbarItem(R.id.action_done).performClick();
        toolbarItem(R.id.action_edit);
    }

    // The toolbar's search, opened from its icon once the menu is redone
    private SearchView search() throws Exception {
        // Idling first runs any pending menu rebuild, so the search icon that gets clicked belongs
        // to the current menu.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        toolbarItem(R.id.search_menu_item).performClick();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The search view is read only after the click has expanded it.
        assertTrue(toolbar.hasExpandedActionView());
        return (SearchView) toolbar.getMenu().findItem(R.id.search_menu_item).getActionView();
    }

    // The toolbar's view of that menu item, once it is laid out wholly on screen
    private View toolbarItem(int id) throws Exception {
        final Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The one-element array lets the anonymous Check store the view it finds for the return
        // below.
        final View[] item = new View[1];
        waitFor(new AppTesting.Check() {
            @Override public boolean done() {
                item[0] = toolbar.findViewById(id);
                // getRight is measured from the item's parent, so the parent's left edge is added
                // to get the toolbar's coordinate. An item that is laid out but pushed past the
                // toolbar's width, as can happen at a phone's width, does not count.
                return item[0] != null && item[0].isShown() && !toolbar.isLayoutRequested()
                        && item[0].getWidth() > 0 && item[0].getRight() + ((View) item[0].getParent()).getLeft() <= toolbar.getWidth();
            }
        });
        return item[0];
    }

    @Test
    public void songsAndShowsLikedOnTheirCardsAreInTheFavoritesTabWhereTheyOpenAndAreUnliked() throws Exception {
        main = follow(launch(), TabsBaseActivity.class);
        // the live show, liked on Home's hero, and a song liked on its card in the Playlist tab
        like((HeroView) AppTesting.rows(showTab(0), R.id.recyclerView, 2).findViewHolderForAdapterPosition(0).itemView);
        RecyclerView playlist = AppTesting.rows(showTab(2), R.id.newsFeedListView, 2);
        assertTrue(text(playlist), text(playlist).contains("Northbound"));
        // The song is liked on the hero view inside the first card of the Playlist tab.
        like(((FeedCardView) playlist.findViewHolderForAdapterPosition(0).itemView).getHeroView());

        View favorites = showTab(5);
        // The pager's first child holds the Songs list and its second child the Shows list.
        final ViewPager pager = (ViewPager) favorites.findViewById(R.id.pager);
        assertEquals("Songs", ((TabLayout) favorites.findViewById(R.id.tabLayout)).getTabAt(0).getText());
        ListView songs = (ListView) ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.listView);
        ListView shows = (ListView) ((ViewGroup) pager.getChildAt(1)).findViewById(R.id.listView);
        assertTrue(text(songs), text(songs).contains("Blue Hour"));
        assertTrue(text(shows), text(shows).contains(SollavoDataStore.getInstance().getCurrentShow().getName()));

        // A liked song opens its page in WebActivity, and a liked show opens its details with the
        // current show.
        songs.getChildAt(0).performClick();
        Intent page = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(StationServer.baseUrl() + "media/page.html", page.getStringExtra(WebActivity.WEB_URL_KEY));
        shows.getChildAt(0).performClick();
        assertEquals(SollavoDataStore.getInstance().getCurrentShow(),
                Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(ShowDetailsActivity.SHOW_MODEL_KEY));

        // Edit is triggered through the menu here rather than through its toolbar view.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0));
        AppTesting.waitFor(AppTesting.laidOut(songs));
        // Deleting the song row removes only the song; the liked show stays, which is checked by
        // the last two counts.
        songs.getChildAt(0).findViewById(R.id.cellDeleteButton).performClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FavoritesManager.getInstance().getLikedSongs().size());
        assertEquals(1, FavoritesManager.getInstance().getLikedShows().size());
    }

    // The main screen on its Favorites tab, or its Playlist tab, made anew from its saved state in a new process whose
    // station's features are not to be had: the tab's page (its pager, its list) shows
    @Test
    public void theFavoritesAndPlaylistTabsComeBackWithoutTheStationsFeatures() throws Exception {
        // Each pair holds a tab's position and the id of the view that must show once the activity
        // is restored.
        for (int[] tab : new int[][] {{5, R.id.pager}, {2, R.id.recyclerView}}) {
            main = follow(launch(), TabsBaseActivity.class);
            showTab(tab[0]);
            Bundle state = new Bundle();
            // The state is taken just as the system would take it before the process is killed.
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
            AppTesting.newProcess();
            // The data store's saved preferences are cleared, so the restored screen holds nothing
            // from the earlier launch.
            PreferencesHelper.getPreferences("sollavo_data_store").edit().clear().commit();
            JSONObject station = AppTesting.stationData().getJSONArray("stations").getJSONObject(0);
            // The removed features are kept so that they can be put back at the end of this pass.
            Object features = station.remove("features");
            // The new activity is built from the same intent and the saved state, as Android would
            // recreate it.
            ActivityController<TabsBaseActivity> again = Robolectric.buildActivity(TabsBaseActivity.class, main.getIntent()).setup(state);
            final View page = again.get().findViewById(tab[1]);
            // a list shows once its content has come (until then Home shows its progress in its list's place)
            waitFor(new AppTesting.Check() {
                @Override public boolean done() { return page.isShown(); }
            });
            // The restored activity is taken down, and the station data is made whole again for
            // the next pass.
            again.pause().stop().destroy();
            station.put("features", features);
            // the next launch in a process of its own: this one's features request, which fails, may still be under way
            AppTesting.newProcess();
        }
    }

    // Taps the tab as a person does; the tab's page once it is shown
    private View showTab(final int position) throws Exception {
        ((TabLayout) main.findViewById(R.id.menuItemTabs)).getTabAt(position).select();
        // A tab's fragment counts as ready only once it exists, is resumed and has a width, so
        // callers can use its view at once.
        waitFor(new AppTesting.Check() {
            @Override public boolean done() {
                BaseFragment page = main.getTabsMenuAdapter().getTotalFragments().get(position);
                return page != null && page.isResumed() && page.getView().getWidth() > 0;
            }
        });
        return main.getTabsMenuAdapter().getTotalFragments().get(position).getView();
    }

    // The star, then "like" in its chooser
    private static void like(HeroView hero) {
        // Child 1 of the like view is the star and child 0 holds the chooser, whose first child is
        // "like"; the star must be tapped first to open the chooser.
        ViewGroup likeView = (ViewGroup) hero.findViewById(R.id.hero_like_view);
        likeView.getChildAt(1).performClick();
        ((ViewGroup) likeView.getChildAt(0)).getChildAt(0).performClick();
    }
}
