/*
 * Hosts one list fragment as a standalone page in the drawer layout; subclasses swap the fragment
 * and the drawer item type through createFragment and getDrawerItemType. onCreate reuses the
 * fragment the manager restored or adds a new one, then gives it a page whose source is the
 * intent's source extra. The options menu feeds every search change and submission to that
 * fragment. The activity-level refresh and notification hooks are empty.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.VideosFragment;
import com.bralevio.v2.rc.R;

// A videos page of its own (extras "source" and "title"), e.g. a home tile's private collection
public class VideosActivity extends DrawerBaseActivity {

    private BaseFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_page);

        // After a recreation the manager has already restored the fragment, and adding another
        // would stack two lists in the container.
        mFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (mFragment == null) {
            mFragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, mFragment).commit();
        }
        // The fragment reads its source from its page, as in the tabs
        mFragment.setBaseModel(new PageModel(getDrawerItemType()) {
            @Override
            public String getSource() {
                return getIntent().getStringExtra(INTENT_SOURCE_KEY);
            }
        });
        // The only page here; a fragment searches only when it is "actually visible"
        mFragment.setMenuVisibility(true);
    }

    /**
     * PodcastsActivity overrides this; the base gives the videos list.
     */
    protected BaseFragment createFragment() {
        return new VideosFragment();
    }

    // Search in the page's list
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searching_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_menu_item).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves SearchView to its default handling of the submit.
                mFragment.searchProcessing(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters at once, and submitted text goes through the same call.
                mFragment.searchProcessing(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.VIDEOS;
    }

    // The fragment follows its data itself

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void retryMainModelRequest() {
    }
}
