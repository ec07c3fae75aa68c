/*
 * Base for screens that have a side drawer. setContentView wraps the screen's layout in the drawer
 * layout. onContentViewSet then wires the toolbar, the drawer toggle and the drawer's list, which
 * holds the side pages of the client features. A tap on a page only records it, and the page opens
 * in onDrawerClosed, once the drawer has finished closing. getPageIntent maps a page to its
 * screen: an activity, a web page or a tab of the main screen. restart relaunches the screen, or
 * the splash screen after a station switch.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.v2.adapter.DrawerMenuAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DrawerBaseActivity extends PlayerBaseActivity {

    protected static final String INTENT_TITLE_KEY = "title";
    /**
     * Intent extra that restart passes on, holding the autoplay flag given to it.
     */
    static final String AUTOPLAY_KEY = "com.sollavo.KissBaseActivity.AUTOPLAY";
    // The drawer has one section: the pages
    private static final int PAGES_SECTION = 1;

    /**
     * Created in onContentViewSet. refreshMenuDrawer and onDrawerClosed use it, so they need the
     * content view to be set first.
     */
    protected DrawerMenuAdapter mDrawerMenuAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Index of the page tapped in the drawer, or -1 when none is waiting to open.
     */
    private int mSelectedPage = -1;
    /**
     * Set from outside with setStationSwitched. restart reads it to choose between the splash
     * screen and this screen.
     */
    private boolean mStationSwitched;

    // The screen's layout goes into the drawer's content frame
    @Override
    public void setContentView(int layoutResID) {
        mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_drawer_base, null);
        // The screen's layout is inflated straight into the drawer's content frame, so its views
        // are found under the drawer layout.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) mDrawerLayout.findViewById(R.id.drawerContent));
        // This calls the View overload of setContentView, not this method again.
        setContentView(mDrawerLayout);
        onContentViewSet();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());
        if (isMainScreen()) {
            // Only the main screen gets the drawer toggle on its toolbar.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    (Toolbar) findViewById(R.id.toolbar), R.string.app_name, R.string.app_name);
            mDrawerLayout.addDrawerListener(toggle);
            toggle.syncState();
        }
        // Forwards the close to onDrawerClosed, where a tapped page opens. Starting the page only
        // after the drawer has closed lets the closing run to its end.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                DrawerBaseActivity.this.onDrawerClosed(drawerView);
            }
        });
        // The adapter starts with an empty list, and refreshMenuDrawer fills it at the end of this
        // method.
        mDrawerMenuAdapter = new DrawerMenuAdapter(this, new ArrayList<PageModel>());
        mDrawerList = (ListView) findViewById(R.id.drawerList);
        mDrawerList.setAdapter(mDrawerMenuAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap only records the position, and closing the drawers then triggers the
                // navigation.
                onPageSelect(position, PAGES_SECTION);
                mDrawerLayout.closeDrawers();
            }
        });
        findViewById(R.id.stationList).setVisibility(showStationSpinner() ? View.VISIBLE : View.GONE);
        refreshMenuDrawer();
    }

    protected abstract PageModel.Type getDrawerItemType();

    /**
     * The title comes from the intent's title extra. Without one, it is the title of the client
     * features' page of this screen's type, and failing that, the current station's name.
     */
    protected String getToolbarTitle() {
        String title = getIntent().getStringExtra(INTENT_TITLE_KEY);
        if (title == null) {
            ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
            PageModel page = features != null ? features.getPageModel(getDrawerItemType()) : null;
            title = page != null ? page.getTitle(this) : SollavoDataStore.getInstance().getCurrentStationName();
        }
        return title;
    }

    protected boolean showStationSpinner() {
        return false;
    }

    // The main screen's navigation button opens the drawer; the others go back
    protected boolean isMainScreen() {
        return false;
    }

    // The drawer lists the side pages of the client features
    public void refreshMenuDrawer() {
        List<PageModel> pages = mDrawerMenuAdapter.getPages();
        // The list from the adapter is cleared and refilled in place, then the adapter is
        // notified. With no client features or no pages model, the drawer stays empty.
        pages.clear();
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.getPagesModel() != null) {
            for (PageModel page : features.getPagesModel().getPages()) {
                if (page.isItSidePage()) {
                    pages.add(page);
                }
            }
        }
        mDrawerMenuAdapter.notifyDataSetChanged();
        // Marks this screen's own page as checked in the list. When it is not among the side
        // pages, nothing is checked.
        int ownIndex = getOwnIndex(pages);
        if (ownIndex >= 0) {
            mDrawerList.setItemChecked(ownIndex, true);
        }
    }

    // Index of this screen's page among the pages, -1 if it is not there
    public int getOwnIndex(List<PageModel> pages) {
        for (int i = 0; i < pages.size(); i++) {
            PageModel page = pages.get(i);
            // A page matches on its type and its source as text. A screen started with no source
            // extra reads "null", so it matches a page of its type whose source is null, because
            // String.valueOf gives "null" for it.
            if (page.getType() == getDrawerItemType() && getPageSourceValue().equals(String.valueOf(page.getSource()))) {
                return i;
            }
        }
        return -1;
    }

    // Chooses a drawer page; it opens once the drawer is closed
    public void onPageSelect(int index, int section) {
        // The section argument is not read, and only the index is kept.
        mSelectedPage = index;
    }

    public void onDrawerClosed(View drawerView) {
        if (mSelectedPage >= 0) {
            int index = mSelectedPage;
            // The selection is cleared before anything is started, so a later close of the drawer
            // does not open the page again.
            mSelectedPage = -1;
            // Tapping the page of the current screen only closes the drawer.
            if (index != getOwnIndex(mDrawerMenuAdapter.getPages())) {
                startActivity(getPageIntent(this, mDrawerMenuAdapter.getPages().get(index)));
            }
        }
    }

    // The screen of a page: its own activity for a side page, the web page for a page with a url, else the main screen's tab
    static Intent getPageIntent(Context context, PageModel page) {
        // Only these five types have their own screen, and any other type falls to the url or
        // main-screen branches.
        Class<?> pageActivity = null;
        switch (page.getType()) {
            case ACTIVITY:
                pageActivity = NewsFeedActivity.class;
                break;
            case PLAYLIST:
                pageActivity = PlaylistActivity.class;
                break;
            case SCHEDULE:
                pageActivity = ScheduleActivity.class;
                break;
            case PODCAST:
                pageActivity = PodcastsActivity.class;
                break;
            case VIDEOS:
                pageActivity = VideosActivity.class;
                break;
            default:
                break;
        }
        // The url param counts only when it is a String.
        Object url = page.getParam("url");
        Intent intent;
        // A side page of one of the five types opens its own activity, which gets the page's
        // source and title as extras. A non-side page of such a type with no url goes to the main
        // screen's tab.
        if (page.isItSidePage() && pageActivity != null) {
            intent = new Intent(context, pageActivity);
            intent.putExtra(INTENT_SOURCE_KEY, page.getSource());
            intent.putExtra(INTENT_TITLE_KEY, page.getTitle(context));
        } else if (url instanceof String) {
            intent = WebActivity.getWebActivityIntent(context, (String) url, page.getTitle(context), false, false, false);
        } else {
            // The main screen opens on the tab given by the page type's key.
            intent = SplashActivity.getMainScreenIntent(context);
            intent.putExtra(TabsBaseActivity.SELECTED_TAB_KEY, page.getType().getKey());
        }
        return intent;
    }

    public void setStationSwitched(boolean stationSwitched) {
        mStationSwitched = stationSwitched;
    }

    // Starts the screen anew; after a station switch, from the splash screen, which loads the station's features
    public void restart(boolean autoPlay) {
        // After a station switch, the splash screen is opened instead of this screen.
        Intent intent = new Intent(this, mStationSwitched ? SplashActivity.class : getClass());
        intent.putExtra(AUTOPLAY_KEY, autoPlay);
        // CLEAR_TOP, together with finish, leaves one instance of the restarted screen at the top
        // of the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
