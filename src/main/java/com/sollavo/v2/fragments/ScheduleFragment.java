/*
 * Shows the schedule from SollavoDataStore as a list sectioned by day, with pull-to-refresh,
 * search by show name and a scroll to the show that is on now. Data is keyed by
 * "SHOWS_NOTIFICATION" plus the page source: onResume registers for that key and applies the
 * unforced getShows result, onPause unregisters, and fetched models arrive through
 * notifiedModelFetched, which applies them on the UI thread. setShows stores the model, copies its
 * shows reversed into mShows and has the adapter rebuild its day sections; search filters from the
 * stored model back into mShows the same way. mShows, mShowsModel and mOngoingIndex are shared
 * between the fragment and its inner adapter.
 */
package com.sollavo.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.ShowDetailsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.adapter.SectionsListViewAdapter;
import com.sollavo.v2.view.ShowCellView;
import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ScheduleFragment extends BaseFragment {

    //-------------------------------------------------------------------------------------
    // MAIN INTERFACE
    //-------------------------------------------------------------------------------------
    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_fragment, container, false);
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";

    @Override
    public void setupCreatedView(View createdView, Bundle savedInstanceState) {
        mPullToRefreshView = (SwipeRefreshLayout) createdView.findViewById(R.id.showsListViewSwipe);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A forced fetch; its return value is unused here, and new data reaches setShows
                // only through notifiedModelFetched.
                SollavoDataStore.getInstance().getShows(true, getPageSourceValue());
            }
        });

        mListView = (RecyclerView) createdView.findViewById(R.id.showsListView);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }


    //-------------------------------------------------------------------------------------
    // SCHEDULE REFRESH DATA
    //-------------------------------------------------------------------------------------
    //override empty method
    @Override
    public void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isStreamLive) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the unforced getShows lets a notification for that request reach this
        // fragment; a null result shows the loading bar through setShows.
        SollavoDataStore.getInstance().registerListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
        setShows(SollavoDataStore.getInstance().getShows(false, getPageSourceValue()));
        // The adapter exists only after the first non-null model, so it may still be absent here.
        if (mListView.getAdapter() != null) {
            mListView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
    }


    @Override
    public void searchProcessing(final String keyword) {
        // Skipped while the tab is hidden or before the first model has created the adapter.
        if (isActuallyVisible && mShowsListAdapter != null)
            mShowsListAdapter.onSearch(keyword);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searching_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.SCHEDULE;
    }

    @Override
    public void notifiedModelFetched(String notificationName, final Object model) {
        // Only the shows key for this page's source is handled, and only while attached, since the
        // runnable needs the activity.
        if (("SHOWS_NOTIFICATION"+getPageSourceValue()).equals(notificationName) && isAdded()) {
            // Views may only be changed on the UI thread, so the model is applied there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShows((ShowsModel)model);

                    if (mShows.isEmpty()) {
                        Logger.logI("ShowsActivity: notifiedModelFetched: Shows model is empty");
                        String message = "";
                        // Checked again because the fragment can be detached by the time the
                        // runnable runs, and getResources needs it attached.
                        if (isAdded()) {
                            message = getResources().getString(R.string.generic_content_error_message);
                        }
                        showErrorMessage(message);
                    }
                }
            });
        }
    }

    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // The refresh spinner stops on failure too; the error replaces the list only when nothing
        // has been loaded, so earlier shows stay visible.
        mPullToRefreshView.setRefreshing(false);

        if (mShows.isEmpty()) {
            Logger.logI("ShowsActivity: notifiedModelFetchFailed: Model failed and nothing to show");
            String message = "";
            if (isAdded()) {
                message = getResources().getString(R.string.connection_error_message);
            }
            showErrorMessage(message);
        }
    }


    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend("SHOWS_NOTIFICATION"+getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String message) {
        // The error and the list swap visibility: showing an error hides the refresh layout, and
        // hiding the error container brings it back.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        mPullToRefreshView.setVisibility(View.VISIBLE);
    }

    //-------------------------------------------------------------------------------------
    // PRIVATE METHODS
    //-------------------------------------------------------------------------------------
    private void setShows(ShowsModel shows) {
        // The spinner stops on every call, including a null or unchanged model.
        mPullToRefreshView.setRefreshing(false);
        // A null model or one equal to the current model skips the rebuild, so a repeated
        // notification does not reset the list or the search.
        if (shows != null && ! shows.equals(mShowsModel)) {

            // should we create?
            boolean shouldCreate = (mShowsListAdapter == null);

            // The adapter is created on the first usable model, with stable ids so rows keep their
            // identity across updates.
            if (shouldCreate) {
                mShowsListAdapter = new ShowsListAdapter(getActivity());
                mShowsListAdapter.setHasStableIds(true);
                mListView.setAdapter(mShowsListAdapter);
            }

            mShowsModel = shows;
            ArrayList<ShowModel> allShows = new ArrayList<>();
            allShows.addAll(shows.getAllShows());
            // Shows [A, B, C] from the model appear as C, B, A; the model's own list is untouched
            // because it was copied first.
            Collections.reverse(allShows);
            mShows.clear();
            mShows.addAll(allShows);

            // Regroups mShows into day sections before notifyDataSetChanged redraws the list.
            mShowsListAdapter.onShowsUpdated();
            mShowsListAdapter.notifyDataSetChanged();
            hideErrorContainer();

            if (isAdded() && getActivity() != null) {
                // Reapplies any query still typed in the activity's search view, so fresh data
                // keeps the user's filter instead of showing everything.
                searchView = ((TabsBaseActivity) getActivity()).getSearchViewForFragments();
                if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                    if (mShowsListAdapter != null) {
                        mShowsListAdapter.onSearch(searchView.getQuery().toString());
                    }
                }
            }

            // Scrolls to the ongoing show only when the adapter was just created, posted so it
            // runs after the list has laid out its new items.
            if (shouldCreate && mOngoingIndex != -1) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.scrollToPosition(mOngoingIndex);
                    }
                });
            }

        }

        View loadingProgressBar = getCreatedView().findViewById(R.id.loadingProgressBar);
        // With no model yet the loading bar stands in for the list; with one, the list shows and
        // the bar is hidden.
        if (shows == null)  {
            mPullToRefreshView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            mPullToRefreshView.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    //-------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //-------------------------------------------------------------------------------------
    private static final String TAG = ScheduleFragment.class.getSimpleName();
    private SwipeRefreshLayout mPullToRefreshView;
    private RecyclerView mListView;
    /**
     * The last model applied, used for the equality check in setShows and as the full source for
     * search.
     */
    private ShowsModel mShowsModel;
    /**
     * The shows currently displayed, reversed and possibly filtered; final so the fragment and
     * adapter keep sharing one list object.
     */
    private final List<ShowModel> mShows = new ArrayList<>();
    private ShowsListAdapter mShowsListAdapter;
    /**
     * Flat adapter position of the ongoing show, counting section headers; -1 means none has been
     * found.
     */
    private int mOngoingIndex = -1;
    SearchView searchView;

    private class ShowsListAdapter extends SectionsListViewAdapter {

        private Activity _context;

        public ShowsListAdapter(Activity context) {
            super(context);
            _context = context;
            _sectionNames = new ArrayList<>();
        }

        /**
         * Each run of consecutive shows with the same day of year becomes one bin with a day-name
         * header, and i counts flat positions, one per header and one per show. Example: A and B
         * on one day, then an ongoing C on the next, give header 0, A 1, B 2, header 3, C 4, so
         * mOngoingIndex becomes 4.
         */
        public void onShowsUpdated() {
            _sectionNames.clear();

            ArrayList<ArrayList<Object>> binnedItems = new ArrayList<>();
            int prevDOY = -1;

            ArrayList<Object> bin = null;
            getString(R.string.today);

            int i = 0;
            for (ShowModel model : mShows) {
                String date = model.getStartTime();
                Log.d(TAG, "star time: " + date);
                Log.d(TAG, "show: " + model.getName());

                int DOY;
                try {
                    DOY = DateHelper.iso8601.getCalendar(date).get(Calendar.DAY_OF_YEAR);
                    Log.d(TAG, "day of year: " + DOY);


                    // A day change closes the previous bin, opens a new one and adds its header,
                    // which takes one position.
                    if (prevDOY != DOY) {
                        prevDOY = DOY;

                        if (bin != null) {
                            binnedItems.add(bin);
                        }
                        bin = new ArrayList<>();

                        String name = DateHelper.dayName(_context, date, true);
                        Log.d(TAG, "day name: " + name);

                        _sectionNames.add(name);
                        ++i;
                    }

                    if (bin != null) {
                        bin.add(model);
                    }

                    if (model.getTense() == DateHelper.Tense.ONGOING) {
                        mOngoingIndex = i;
                    }

                    ++i;
                } catch (ParseException exception) {
                    // A show whose start time fails to parse is left out entirely and does not
                    // advance the position count.
                    Logger.logE("Failed to parse show date", exception);
                }
            }

            // Bins are only added when the next day begins, so the last day's bin is added here.
            if (bin != null && bin.size() > 0) {
                binnedItems.add(bin);
            }


            this.setSections(binnedItems);
        }

        // Searching

        public void onSearch(final String keyword) {
            // Filters from the stored model's full list, not from mShows, so each keyword starts
            // from every show; the copy keeps the reverse off the model's list.
            if (null != mShowsModel && null != mShowsModel.getAllShows()) {
                ArrayList<ShowModel> allPosts = new ArrayList<ShowModel>(mShowsModel.getAllShows());

                ArrayList<ShowModel> searchedShows = new ArrayList<>();

                if (!TextUtils.isEmpty(keyword)) {
                    for (ShowModel model : allPosts) {

                        String title = model.getName().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");

                        try {

                            // The length check rules out names shorter than the keyword before the
                            // case-insensitive substring match on the stripped name; an empty
                            // keyword keeps all shows.
                            if (title.length() >= keyword.length()
                                    && title.toLowerCase().contains(keyword.toLowerCase())) {
                                searchedShows.add(model);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    searchedShows = allPosts;
                }
                // Reversed to match the order setShows displays, then sections and positions are
                // rebuilt.
                Collections.reverse(searchedShows);
                mShows.clear();
                mShows.addAll(searchedShows);
                onShowsUpdated();
                notifyDataSetChanged();


                // Clearing the search scrolls back to the ongoing show, posted to run after the
                // list is laid out again.
                if (TextUtils.isEmpty(keyword)) {
                    if (mOngoingIndex != -1) {
                        mListView.post(new Runnable() {
                            @Override
                            public void run() {
                                mListView.scrollToPosition(mOngoingIndex);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void getItemView(Object item, ShowCellView showCell) {
            final ShowModel showModel = (ShowModel) item;
            // A null item leaves the cell as it is, with no configuration or click listener.
            if (null == showModel){
                return;
            }
            showCell.configure(showModel);

            showCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows without a stream URL ignore taps; the others open details set to
                    // autoplay and to open the player, with BY_SHOWS_KEY and this page's source
                    // set and the thumbnail animated in.
                    if (showModel != null && showModel.getStreamUrl() != null) {
                        Intent showDetailsIntent = new Intent(_context, ShowDetailsActivity.class);
                        showDetailsIntent.putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, showModel);
                        showDetailsIntent.putExtra(ShowDetailsActivity.AUTOPLAY, true);
                        showDetailsIntent.putExtra(ShowDetailsActivity.AUTOOPENPLAYER, true);
                        showDetailsIntent.putExtra(ShowDetailsActivity.BY_SHOWS_KEY, true);
                        showDetailsIntent.putExtra(INTENT_SOURCE_KEY, getPageSourceValue());

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                view.findViewById(R.id.cellThumbnailImage), "showImage");

                        ((PlayerBaseActivity) getActivity()).startActivity(showDetailsIntent, options.toBundle(),
                                true, false, false);
                    }

                }
            });
        }

        @Override
        public void getSectionView(int sectionIndex, TextView result) {
            // Negative section indexes leave the header text unchanged; names are shown
            // upper-cased.
            if (sectionIndex >= 0) {
                String name = _sectionNames.get(sectionIndex);
                result.setText(name.toUpperCase());
            }
        }

        private ArrayList<String> _sectionNames;
    }

}
