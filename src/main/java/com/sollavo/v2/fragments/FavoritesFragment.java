/*
 * Shows the user's liked songs and liked shows as two lists in a swipeable pager with tabs, and
 * has an edit mode for removing entries. Both lists are read once from the favorites manager into
 * fields. The two list adapters and the shared delete listener all read those fields by position.
 * The pages are built in the pager adapter's constructor from the client feature flags. If the
 * flags are not loaded yet, the pager starts empty and is rebuilt when the client-features
 * notification arrives.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.activities.EmbeddedVideoActivity;
import com.sollavo.v2.activities.ShowDetailsActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.view.ShowCellView;
import com.sollavo.v2.view.SongCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment {

    /**
     * Hidden by configureFavoritesTabs unless both favorite kinds are enabled, because a single
     * page needs no tab strip.
     */
    TabLayout tabLayout;
    private ArrayList<ShowModel> _shows;
    private ArrayList<SongModel> _songs;
    /**
     * Read by both adapters' getView to show or hide delete buttons, and by onCreateOptionsMenu to
     * pick the edit or done action.
     */
    private boolean _isEditing;

    /**
     * Feature flags that stay false until features are known; configureFavoritesTabs decides from
     * them alone.
     */
    boolean favShows;
    boolean favSongs;

    private ViewPager mViewPager;
    /**
     * Replaced in notifiedModelFetched when it was built with zero pages.
     */
    private MyPagerAdapter mPagerAdapter;

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.favorites_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        // The delete listener removes entries from these same list objects, so the lists shown
        // always match what was just unliked.
        setShows(FavoritesManager.getInstance().getLikedShows());
        setSongs(FavoritesManager.getInstance().getLikedSongs());

        // Each new view starts out of edit mode, so the menu first shows the edit action.
        _isEditing = false;

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // The constructor reads the client features itself, so if they are still null here the
        // pager gets no pages.
        mPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        // Nothing is set up for tabs in this branch; tab setup waits for the
        // CLIENT_FEATURES_NOTIFICATION handled in notifiedModelFetched.
        if (SollavoDataStore.getInstance().getClientFeatures() == null) {
            SollavoDataStore.getInstance().getClientFeatures(true);
        } else {
            favShows = SollavoDataStore.getInstance().getClientFeatures().isFavoriteShowsEnabled();
            favSongs = SollavoDataStore.getInstance().getClientFeatures().isFavoriteSongsEnabled();
            configureFavoritesTabs();
        }
    }

    /**
     * Also picks the starting page. In both directions the songs page is chosen unless there are
     * no songs but some shows.
     */
    private void configureFavoritesTabs(){
        if ( favShows && favSongs){
            tabLayout.setupWithViewPager(mViewPager);

            // In RTL the constructor puts shows at index 0 and songs at 1, so page 1 means songs;
            // with no songs and no shows it still opens songs.
            if (LocaleUtils.getInstance().isRtlLocale()) {
                if ((_songs != null && _songs.size() > 0) || (_shows == null || _shows.size() == 0)) {
                    mViewPager.setCurrentItem(1);
                }
            } else {
                // In LTR songs are at 0 and shows at 1. Example: 0 songs and 3 shows gives
                // setCurrentItem(1), the shows page; 2 songs stays on page 0.
                if ((_songs == null || _songs.size() == 0) && (_shows != null && _shows.size() > 0)) {
                    mViewPager.setCurrentItem(1);
                }
            }

        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each page is a list view inflated once and kept for the adapter's lifetime. instantiateItem
     * attaches that same view and destroyItem detaches it, so pages are never re-inflated.
     */
    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Holds one page's view, tab title and list adapter.
         */
        private class Item {
            View view;
            String title;
            BaseAdapter adapter;

            public Item(View view, String title, BaseAdapter adapter) {
                this.view = view;
                this.title = title;
                this.adapter = adapter;
            }
        }

        final List<Item> items = new ArrayList<>();

        public MyPagerAdapter() {
            // The page set is fixed here; later flag changes add no pages unless the whole adapter
            // is replaced.
            ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();

            if (features != null && features.isFavoriteSongsEnabled()) {
                BaseAdapter adapter = new SongsListAdapter(getActivity());
                String title = LocaleUtils.getInstance().getString(FavoritesFragment.this.getString(R.string.favorites_songs_button));
                items.add(generateItem(adapter, title));
            }

            if (features != null && features.isFavoriteShowsEnabled()) {
                BaseAdapter adapter = new ShowsListAdapter(getActivity());
                String title = LocaleUtils.getInstance().getString(FavoritesFragment.this.getString(R.string.favorites_shows_button));
                Item item = generateItem(adapter, title);

                // In RTL, shows move ahead of songs, reversing the LTR order of songs then shows.
                // When songs are disabled the list is empty and shows simply become page 0.
                if (LocaleUtils.getInstance().isRtlLocale() && !items.isEmpty()) {
                    items.add(0, item);
                } else {
                    items.add(item);
                }
            }
        }

        private Item generateItem(BaseAdapter adapter, String title) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // The pager is passed only for layout params; attachToRoot is false because
            // instantiateItem adds the view itself.
            View viewRes = layoutInflater.inflate(R.layout.favorites_list, mViewPager, false);

            ListView favoritesListViewTmp = (ListView) viewRes.findViewById(R.id.listView);
            favoritesListViewTmp.setAdapter(adapter);

            TextView mTFavoritesNoListCaption = (TextView) viewRes.findViewById(R.id.emptyView);
            mTFavoritesNoListCaption.setText(LocaleUtils.getInstance().getString((mTFavoritesNoListCaption.getContext()), R.string.no_favorites_message));
            // The list swaps to the localized no-favorites caption whenever its adapter reports a
            // count of 0.
            favoritesListViewTmp.setEmptyView(mTFavoritesNoListCaption);

            return new Item(viewRes, title, adapter);
        }

        /**
         * The position is a pager page index, so it must be below getCount; with zero pages any
         * call throws.
         */
        public BaseAdapter getAdapter(int position) {
            return items.get(position).adapter;
        }

        /**
         * Forces every list to rebind its rows so the delete buttons follow the new _isEditing
         * value.
         */
        public void notifyAdaptersDataChanged() {
            for (Item item : items) {
                item.adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewRes = items.get(position).view;
            // The same view object comes back each time, so destroyItem must detach it first;
            // Android refuses to add a view that already has a parent.
            container.addView(viewRes);
            return viewRes;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }
    }

    @Override
    public void setParentSearchView(SearchView parentSearchView) {

    }

    @Override
    public void searchProcessing(String search) {

    }

    @Override
    public void notifiedModelFetched(String notification, Object model) {
        if ("CLIENT_FEATURES_NOTIFICATION".equals(notification)) {
            // For this notification the model is cast to ClientFeaturesModel without a check.
            favShows = ((ClientFeaturesModel) model).isFavoriteShowsEnabled();
            favSongs = ((ClientFeaturesModel) model).isFavoriteSongsEnabled();
            // a pager made before the features were known has no lists yet
            if (mPagerAdapter.getCount() == 0) {
                mPagerAdapter = new MyPagerAdapter();
                mViewPager.setAdapter(mPagerAdapter);
            }
            // A pager that already had pages is kept, so new flags only change the tab strip and
            // starting page, not which lists exist.
            configureFavoritesTabs();
        }
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {

    }

    @Override
    public void notifiedModelFetchFailed(String notification, Throwable error) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.FAVORITES;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_done, menu);
        // Exactly one of done and edit is visible; setEditing calls invalidateOptionsMenu so this
        // runs again after each mode change.
        menu.findItem(R.id.action_done).setVisible(_isEditing);
        menu.findItem(R.id.action_edit).setVisible(!_isEditing);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                setEditing(true);
                break;
            case R.id.action_done:
                setEditing(false);
                setShows(_shows);
                break;
            default:
                // Unhandled items go to the superclass, whose result is returned.
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    private void setShows(ArrayList<ShowModel> shows) {
        _shows = shows;
    }

    private void setSongs(ArrayList<SongModel> songs) {
        _songs = songs;
    }

    private void setEditing(boolean isEditing) {
        // Does nothing when the mode is unchanged, which avoids a needless rebind and menu
        // rebuild.
        if (_isEditing != isEditing) {
            _isEditing = isEditing;

            mPagerAdapter.notifyAdaptersDataChanged();

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Shared by both adapters. The list to change is chosen from the adapter of the pager's
     * current page, and the row from the position tag set in getView. Example: tag 2 on the shows
     * page unlikes _shows.get(2) and removes it, so later rows shift up by one.
     */
    private View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();

            BaseAdapter currAdapter = mPagerAdapter.getAdapter(mViewPager.getCurrentItem());

            if (currAdapter instanceof ShowsListAdapter) {
                ShowModel show = _shows.get(position);
                if (show != null) {
                    FavoritesManager.getInstance().manage(show, Rating.UNLIKE);
                    String toastMessage = LocaleUtils.getInstance().getString(getContext(), R.string.toast_favorite_removed);
                    Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
                    _shows.remove(position);
                }
            } else {
                SongModel songModel = _songs.get(position);
                if (songModel != null) {
                    FavoritesManager.getInstance().manage(songModel, Rating.UNLIKE);
                    String toastMessage = LocaleUtils.getInstance().getString(getContext(), R.string.toast_favorite_removed);
                    Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
                    _songs.remove(position);
                }
            }

            // The rebind rewrites every row's position tag, keeping the tags in line with the
            // shortened list.
            currAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reads _songs directly, reporting 0 rows while it is null. getItem is always null and the id
     * is the position. Tapping a row opens that song's video.
     */
    private class SongsListAdapter extends BaseAdapter implements View.OnClickListener {

        private final Context _context;

        public SongsListAdapter(Context context) {
            super();
            _context = context;
        }

        @Override
        public int getCount() {
            int result = 0;
            if (_songs != null) {
                result = _songs.size();
            }
            return result;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only SongCellView instances are created here, so a recycled convertView can be cast
            // directly.
            SongCellView songCellView = (SongCellView)convertView;

            if (songCellView == null) {
                songCellView = new SongCellView(_context);
            }

            SongModel song = _songs.get(position);
            songCellView.configure(song);

            View deleteButton = songCellView.findViewById(R.id.cellDeleteButton);
            deleteButton.setVisibility(_isEditing ? View.VISIBLE : View.GONE);
            // Tags are rewritten on every bind because recycled cells carry a previous row's
            // position.
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(mDeleteOnClickListener);

            songCellView.setTag(position);
            songCellView.setOnClickListener(this);

            return songCellView;
        }

        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            final SongModel songModel = _songs.get(position);
            openVideoPage(songModel);
        }

        /**
         * Stops current playback first. If the YouTube app is installed it opens the embedded
         * video player with the song's video ID; otherwise it opens the song's click URL in a web
         * activity. Nothing opens when the context is not a DrawerBaseActivity.
         */
        private void openVideoPage(SongModel song){
            //stop old player;
            PlaybackServiceHelper.stop(_context.getApplicationContext());

            if (_context instanceof DrawerBaseActivity) {
                Intent intent;
                DrawerBaseActivity activity = (DrawerBaseActivity)_context;
                if (YouTubeIntents.isYouTubeInstalled(_context)) {
                    intent = EmbeddedVideoActivity.getEmbeddedActivityIntent (activity, song.getVideoID(), song.getTitle(), "", false, false, false);
                } else {
                    intent = WebActivity.getWebActivityIntent(activity, song.getClickURL(), null, false, false, false);
                }
                activity.startActivity(intent, null, true, false, false);
            }
        }
    }

    /**
     * Same row-binding pattern as the songs adapter, over _shows; a tap opens the show details
     * screen.
     */
    private class ShowsListAdapter extends BaseAdapter {

        private final Context _context;

        public ShowsListAdapter(Context context) {
            super();
            _context = context;
        }

        @Override
        public int getCount() {
            int result = 0;
            if (_shows != null) {
                result = _shows.size();
            }
            return result;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShowCellView showView = (ShowCellView)convertView;

            if (showView == null) {
                showView = new ShowCellView(_context);
            }

            // A copy of the bound position kept for the click listener below.
            final int pos = position;

            final ShowModel show = _shows.get(position);
            showView.configure(show);

            View deleteButton = showView.findViewById(R.id.cellDeleteButton);
            deleteButton.setVisibility(_isEditing ? View.VISIBLE : View.GONE);
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(mDeleteOnClickListener);

            showView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against the list having shrunk since this row was bound.
                    if (pos < _shows.size()) {
                        ShowModel theShow = _shows.get(pos);
                        if (theShow != null) {
                            Intent intent = new Intent(_context, ShowDetailsActivity.class);
                            intent.putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, show);
                            _context.startActivity(intent);
                        }
                    }

                }
            });

            return showView;
        }

    }
}
