/*
 * Shows a searchable schedule of shows, fetched through the shared SollavoDataStore and grouped
 * into one section per day. onResume registers for a notification keyed by "SHOWS_NOTIFICATION"
 * plus the page source and loads the store's current shows. A pull-to-refresh asks the store for
 * shows again, and the result comes back through notifiedModelFetched; onPause unregisters the
 * same key. setShows and the search path both refill the shared mShows list, then have the inner
 * adapter rebuild its day sections, which also records mOngoingIndex, the list position used to
 * scroll to the ongoing show. Tapping a show that has a stream URL opens ShowDetailsActivity.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.SectionsListViewAdapter;
import com.sollavo.v2.view.ShowCellView;
import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ScheduleActivity extends DrawerBaseActivity {

    private static final String TAG = ScheduleActivity.class.getSimpleName();
    /**
     * Matches the leading run of characters that are neither ASCII letters nor Hebrew letters; for
     * example "#1 Morning" loses "#1 " and becomes "Morning" before search matching.
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";

    /**
     * The rows currently displayed, read by the adapter in onShowsUpdated; setShows and onSearch
     * each clear and refill this same list instance.
     */
    private final List<ShowModel> mShows = new ArrayList<>();
    private ShowsListAdapter mShowsListAdapter;
    /**
     * The last model applied. setShows skips a model equal to it, and onSearch always filters from
     * its full show list rather than from earlier results.
     */
    private ShowsModel mShowsModel;
    private SwipeRefreshLayout mPullToRefreshView;
    private RecyclerView mListView;
    /**
     * A flat adapter position that counts section headers as rows; it stays -1 until a rebuild
     * meets a show whose tense is ONGOING.
     */
    private int mOngoingIndex = -1;
    SearchView searchView;


    /**
     * Left empty, so updates about the current show and song do not change this screen.
     */
    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);

        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.showsListViewSwipe);
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true, unlike onResume, and ignores the return value; the list changes
                // only when the store later notifies, and both notification handlers stop the
                // spinner.
                SollavoDataStore.getInstance().getShows(true, getPageSourceValue());
            }
        });
        mListView = (RecyclerView) findViewById(R.id.showsListView);
        mListView.setLayoutManager(new LinearLayoutManager(this));
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The key must match the one used in onPause, notifiedModelFetched and
        // retryMainModelRequest, or results are missed or never unregistered.
        SollavoDataStore.getInstance()
                .registerListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
        // If this returns null, setShows hides the list and shows the loading indicator until a
        // notification brings the shows.
        setShows(SollavoDataStore.getInstance().getShows(false, getPageSourceValue()));
        // Rebinds visible rows even when setShows skipped the update because the model equalled
        // the one already shown.
        if (mListView.getAdapter() != null) {
            mListView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searching_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Both callbacks filter on every change, so the list narrows with each keystroke;
        // returning false leaves SearchView to do its default handling of the event.
        searchView.setIconifiedByDefault(false);
        String hintSearch = getResources().getString(R.string.search_hint);
        searchView.setQueryHint(hintSearch);

        if (LocaleUtils.getInstance().isRtlLocale()) {
            searchView.setGravity(Gravity.RIGHT);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // The adapter is null until setShows receives the first non-null model, so typing
                // before then does nothing.
                if (mShowsListAdapter != null) {
                    mShowsListAdapter.onSearch(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (mShowsListAdapter != null) {
                    mShowsListAdapter.onSearch(newText);
                }
                return false;
            }
        });

        return true;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.SCHEDULE;
    }


    @Override
    protected void notifiedModelFetched(String notificationName, final Object model) {

        // Only the schedule notification for this activity's page source is handled; other names
        // are ignored.
        if (("SHOWS_NOTIFICATION" + getPageSourceValue()).equals(notificationName)) {

            // setShows changes views, so it runs on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    setShows((ShowsModel) model);
                    // An empty result replaces the list with an error message, since
                    // showErrorMessage hides the swipe container.
                    if (mShows.isEmpty()) {
                        Logger.logI("ShowsActivity: notifiedModelFetched: Shows model is empty");
                        showErrorMessage(
                                getResources().getString(R.string.generic_content_error_message));
                    }
                }
            });
        }
    }


    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // Stops the spinner, but an already filled list stays visible; the error is shown only
        // when there is nothing to show.
        mPullToRefreshView.setRefreshing(false);

        if (mShows.isEmpty()) {
            Logger.logI("ShowsActivity: notifiedModelFetchFailed: Model failed and nothing to show");
            showErrorMessage(getResources().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // Uses the same notification key, so the answer arrives through notifiedModelFetched.
        SollavoDataStore.getInstance().resend("SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String message) {
        // Hides the list so the error is the only content; hideErrorContainer reverses this.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();

        mPullToRefreshView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }


    /**
     * Always stops the refresh spinner. A null model means data is still loading, while an equal
     * model leaves the list untouched but still updates which of list and loading indicator is
     * visible.
     */
    private void setShows(final ShowsModel shows) {
        mPullToRefreshView.setRefreshing(false);

        if (shows != null && !shows.equals(mShowsModel)) {

            // The adapter is created on the first new model, and justCreated limits the automatic
            // scroll to that first time.
            boolean justCreated = mShowsListAdapter == null;
            if (justCreated) {
                mShowsListAdapter = new ShowsListAdapter(this);
                mListView.setAdapter(mShowsListAdapter);
            }

            mShowsModel = shows;

            // Replace the shown list with all the shows, newest first
            ArrayList<ShowModel> list = new ArrayList<ShowModel>(shows.getAllShows());
            // onSearch reverses its results the same way, so both paths give the same order.
            Collections.reverse(list);
            mShows.clear();
            mShows.addAll(list);

            // Sections must be rebuilt from mShows before the notify, because the rebind reads
            // them; this also updates mOngoingIndex used below.
            mShowsListAdapter.onShowsUpdated();
            mShowsListAdapter.notifyDataSetChanged();
            hideErrorContainer();

            // Scroll to the ongoing show
            if (justCreated && mOngoingIndex != -1) {
                // Posting delays the scroll until the RecyclerView has processed the new items.
                this.mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.scrollToPosition(mOngoingIndex);
                    }
                });
            }
        }

        View loadingIndicator = findViewById(R.id.loadingProgressBar);
        if (shows == null) {
            mPullToRefreshView.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            mPullToRefreshView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
        }
    }


    /* Adapter
    * ---------------------------------------------------------------------------------------------------------- */

    private class ShowsListAdapter extends SectionsListViewAdapter {

        private ArrayList<String> _sectionNames;
        private Activity _context;

        public ShowsListAdapter(Activity context) {
            super(context);
            _context = context;
            _sectionNames = new ArrayList<>();
        }

        /**
         * Walks mShows in order and starts a new section whenever a show's day of year differs
         * from the previous show's. For days 100, 100, 101 the positions are header 0, shows 1 and
         * 2, header 3 and show 4; if the third show is ongoing, mOngoingIndex becomes 4.
         */
        public void onShowsUpdated() {
            // Group the shows by day, one section per day
            final ArrayList<ArrayList<Object>> showsByDate = new ArrayList<>();
            _sectionNames.clear();

            int lastDayOfYear = -1;
            ArrayList<Object> currentShows = null;
            int index = 0;
            String todayString = getString(R.string.today);

            for (ShowModel show : mShows) {
                String date = show.getStartTime();

                Log.d(TAG, "star time: " + date);
                Log.d(TAG, "show: " + show.getName());
                try {
                    // A start time that fails to parse throws before any counting, so that show is
                    // left out of every section and position.
                    int dayOfYear = DateHelper.iso8601.getCalendar(date).get(Calendar.DAY_OF_YEAR);
                    Log.d(TAG, "day of year: " + dayOfYear);

                    if (lastDayOfYear != dayOfYear) {
                        lastDayOfYear = dayOfYear;
                        if (currentShows != null) {
                            showsByDate.add(currentShows);
                        }
                        currentShows = new ArrayList<>();
                        String dateString = DateHelper.dayName(_context, date, true);
                        Log.d(TAG, "day name: " + dateString);
                        _sectionNames.add(dateString);
                        // The section header takes a list position too
                        index ++;
                    }

                    // A show only gets here after the first day change, so currentShows is already
                    // set.
                    if (currentShows != null) {
                        currentShows.add(show);
                    }
                    if (show.getTense() == DateHelper.Tense.ONGOING) mOngoingIndex = index;
                    index++;

                } catch (ParseException e) {
                    Logger.logE("Failed to parse show date", e);
                }
            }
            // The last day's group has no following day change to close it, so it is added here.
            if (currentShows != null && currentShows.size() > 0) {
                showsByDate.add(currentShows);
            }

            // Section names were collected in the same order as the groups, so section i is named
            // by _sectionNames entry i.
            setSections(showsByDate);
        }

        /**
         * An empty query restores every show of the current model; otherwise it keeps the shows
         * whose name, with the prefix regex removed, contains the query regardless of case.
         */
        public void onSearch(String query) {

            if (mShowsModel != null && mShowsModel.getAllShows() != null) {

                ArrayList<ShowModel> list = new ArrayList<ShowModel>(mShowsModel.getAllShows());
                ArrayList<ShowModel> resultList = new ArrayList<ShowModel>();

                if (!TextUtils.isEmpty(query)) {

                    for (ShowModel m : list) {

                        String showName = m.getName();
                        String newShowName = showName.replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                        try {
                            // A name shorter than the query cannot contain it, so the contains
                            // test is skipped.
                            if (newShowName.length() >= query.length()) {

                                if (newShowName.toLowerCase().contains(query.toLowerCase())) {
                                    resultList.add(m);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // The list is a fresh copy of the model's shows, so reversing it below leaves
                    // the model unchanged.
                    resultList = list;
                }
                Collections.reverse(resultList);
                mShows.clear();
                mShows.addAll(resultList);

                onShowsUpdated();
                notifyDataSetChanged();

                // Scrolls back to the ongoing show only when the search is cleared, not while
                // results are filtered.
                if (TextUtils.isEmpty(query) && mOngoingIndex != -1) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.scrollToPosition(mOngoingIndex);
                        }
                    });
                }
            }
        }

        /* Section adapter
        * ----------------------------------------------------------------------------------------------------------*/

        @Override
        public void getItemView(Object item, ShowCellView showView) {
            // Called on each bind, so the click listener set below replaces the one from the row's
            // previous show.
            final ShowModel showModel = (ShowModel) item;
            showView.configure(showModel);
            showView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows without a stream URL are displayed but do nothing when tapped.
                    if (showModel != null && showModel.getStreamUrl() != null) {
                        Intent intent = new Intent(_context, ShowDetailsActivity.class);
                        intent.putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, showModel);
                        intent.putExtra(ShowDetailsActivity.AUTOPLAY, true);
                        intent.putExtra(ShowDetailsActivity.AUTOOPENPLAYER, true);
                        intent.putExtra(ShowDetailsActivity.BY_SHOWS_KEY, true);
                        intent.putExtra(INTENT_SOURCE_KEY, getPageSourceValue());
                        // Animates the cell's thumbnail into the details screen as a shared
                        // element named "showImage".
                        ActivityOptionsCompat optionsCompat =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        ScheduleActivity.this,
                                        v.findViewById(R.id.cellThumbnailImage), "showImage");
                        startActivity(intent, optionsCompat.toBundle(), true, false, false);
                    }
                }
            });
        }

        @Override
        public void getSectionView(int section, TextView sectionView) {
            // Up-cases the day name held for this section.
            String dateString = _sectionNames.get(section);
            sectionView.setText(dateString.toUpperCase());
        }

    }
}
