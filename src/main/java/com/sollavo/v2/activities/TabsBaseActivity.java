/*
 * Hosts the main tabbed screen: pages from the client features model feed a TabsMenuAdapter behind
 * a ViewPager and TabLayout, and a drawer list lets the user pick another station. Data-store
 * notifications, search queries and playback refreshes are routed from the activity to the tab
 * fragments, most of them only to fragments reporting themselves visible. Listener registration is
 * paired across onResume and onPause. The billing service is bound in onCreate and unbound in
 * onDestroy, and the buy icon starts a subscription purchase once that connection is up. Live
 * auto-play is attempted at most once per activity instance, and a flag keeps that limit across
 * recreation through the saved state.
 */
package com.sollavo.v2.activities;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.DrawerMenuAdapter;
import com.sollavo.v2.adapter.TabsMenuAdapter;
import com.sollavo.v2.common.LorrinoManager;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.BaseFragment;
import com.bralevio.v2.rc.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabsBaseActivity extends DrawerBaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Intent extra holding the key of a page type; setupTabItems compares it with each page's type
     * key to choose the starting tab.
     */
    public static final String SELECTED_TAB_KEY = "com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB";

    /**
     * Position of this screen's own page among the pages, as found by getOwnIndex, or -1 when none
     * matches; handed to TabsMenuAdapter.
     */
    protected int mOwnDrawerIndex = 0;
    /**
     * Set once the auto-play check has run against a live show, so checkForAutoPlay acts at most
     * once; saved and restored with the instance state.
     */
    private boolean _didCheckForAutoPlay;
    private TabsMenuAdapter mTabMenuAdapter;
    private ViewPager mViewPager;
    private MenuItem tabSearchItem;
    /**
     * Pending station switch built by onStationSelected. onDrawerClosed runs and clears it, so a
     * later pick made before the drawer closes replaces an earlier one.
     */
    private Runnable mDrawerClosedRunnable;
    /**
     * True when a page change comes from the user. setupTabItems clears it before programmatic
     * setCurrentItem calls so onPageSelected skips the interstitial, and onPageSelected sets it
     * back after each selection.
     */
    boolean manualSwitching = true;
    SearchView searchView;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the buy listener checks
     * it before any billing call.
     */
    IInAppBillingService billingService;
    Bundle querySkus;
    /**
     * Raw SELECTED_TAB_KEY extra read in setupTabs; null when the intent lacks it, which matches
     * no page.
     */
    String tabIndex;
    TabLayout tabs;
    ImageView buyImage;

    /**
     * Request code for the purchase flow, so its result can be told apart when it comes back to
     * the activity.
     */
    private static final int INAPP_BILLING_CODE = 111;


    protected static final String TAG = "TabBaseActivity";

    /**
     * Bundle key under which _didCheckForAutoPlay is saved and restored.
     */
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.kiss.HomeActivity.STATE_DIDCHECKFORAUTOPLAY";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_base_activity);

        // Push registration is checked only once client features are loaded, since the
        // registration id and sender id come from them.
        ClientFeaturesModel cfm = SollavoDataStore.getInstance().getClientFeatures();
        if (cfm != null) {
            GcmRegisterUtils gcmRegisterUtils = new GcmRegisterUtils(TabsBaseActivity.this);
            gcmRegisterUtils.checkGcm(cfm.getPushRegId(), cfm.getPushSenderId());
        }

        // A fresh launch starts with false; a recreated activity keeps the earlier value, so
        // recreation does not trigger a second auto-play.
        _didCheckForAutoPlay = savedInstanceState != null && savedInstanceState.getBoolean(STATE_DIDCHECKFORAUTOPLAY, false);

        final StationInfo currentStation = SollavoDataStore.getInstance().getCurrentStationInfo();

        // The toolbar keeps its current title when no station is selected or the station has an
        // empty name.
        if ((currentStation != null) && (!TextUtils.isEmpty(currentStation.getName()))) {
            setToolbarTitle(currentStation.getName());
        }
        buyImage = (ImageView) findViewById(R.id.buyImage);
        buyImage.setOnClickListener(listener);
        // The intent names the Play Store package explicitly, because Android requires explicit
        // intents for binding services. BIND_AUTO_CREATE starts the service if needed.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        bindService(billingIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads RESPONSE_CODE from a billing result bundle. A missing value counts as 0, an Integer is
     * returned as is, a Long is narrowed to int, and any other type throws RuntimeException. The
     * bundle itself must be non-null.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            Log.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Keeps billingService in step with the binding: it is set from the binder on connect and
     * cleared on disconnect.
     */
    ServiceConnection billingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    /**
     * Click handler for the buy icon. It does nothing until the billing service is connected, or
     * when subscriptions are not supported (any non-zero code). Otherwise it fetches the buy
     * intent on a new thread and launches the Play purchase screen.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final String packageName = getPackageName();

            try {

                if (null != billingService) {

                    // A result of 0 means subscriptions are supported; the first argument is the
                    // billing API version, the same one passed to getBuyIntent.
                    int billingResponseCode = billingService.isBillingSupported(3, packageName, "subs");

                    if (billingResponseCode == 0) {
                        Thread buyIntentThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Requests a purchase intent for the subscription product
                                    // "sub1" with an empty developer payload; this remote call
                                    // runs off the main thread.
                                    Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, "sub1", "subs",
                                            "");

                                    int response = getResponseCodeFromBundle(buyIntentBundle);

                                    // Only an OK response that carries a BUY_INTENT launches the
                                    // flow; otherwise the click ends silently.
                                    if (response == 0 && buyIntentBundle != null) {
                                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                                        if (pendingIntent != null) {

                                            // The empty Intent and the three zero flag arguments
                                            // add no fill-in data and no flag changes to the
                                            // pending intent.
                                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                    INAPP_BILLING_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),

                                                    Integer.valueOf(0));
                                        }
                                    }

                                } catch (RemoteException | IntentSender.SendIntentException | NullPointerException e) {
                                    // Failures are only printed, and no purchase screen is shown.
                                    e.printStackTrace();
                                }
                            }
                        });
                        buyIntentThread.start();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onContentViewSet() {
        // getToolbarTitle runs before setupTabs because it sets the data store's default-home
        // flag, which setupTabItems reads when choosing the tab mode.
        setToolbarTitle(getToolbarTitle());
        setupTabs();
        // The drawer's station list: one row per station, highlighting the current one. A choice
        // takes effect after the drawer closes.
        RecyclerView stationList = (RecyclerView) findViewById(R.id.stationList);
        stationList.setLayoutManager(new LinearLayoutManager(this));
        stationList.setAdapter(new StationSwitchAdapter());
        super.onContentViewSet();
    }

    public DrawerMenuAdapter getDrawerAdapter() {
        return mDrawerMenuAdapter;
    }

    /**
     * Moves the pager to the given position, and does nothing before setupTabs has created the
     * pager. The index is passed unchanged in every locale, so it is a position in the adapter's
     * order.
     */
    public void selectNeededTab(int index) {
        if (mViewPager != null) {
            if (LocaleUtils.getInstance().isRtlLocale()) {
                mViewPager.setCurrentItem(index);
            } else {
                mViewPager.setCurrentItem(index);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before the super call, alongside the state that the base class saves.
        savedInstanceState.putBoolean(STATE_DIDCHECKFORAUTOPLAY, _didCheckForAutoPlay);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected boolean showStationSpinner() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The feed notification name ends with the page source value, so each source has its own
        // feed. onPause removes the same two names, so both places must build them identically.
        SollavoDataStore.getInstance().registerListeners(TabsBaseActivity.this,
                "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");

        // Replays the current playback state through onPlaybackStateChanged, which is empty here,
        // so overriding subclasses catch up after a pause.
        final PlaybackService.PlaybackState playbackState = PlaybackServiceHelper.getPlaybackState();
        onPlaybackStateChanged(playbackState);

        AnalyticsHelper.reportCloseHomeTile();

        refreshMenuDrawer();

        // Paired with the false set in onStop and onDestroy, so the flag is true only between
        // onResume and onStop.
        PreferenceSettings.getInstance().setActivityIsLaunched(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SollavoDataStore.getInstance().unregisterListeners(TabsBaseActivity.this,
                "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");
    }

    @Override
    protected void onStop() {

        Log.e(TAG, "TabBaseActivity" + ".onStop() has been called.");

        PreferenceSettings.getInstance().setActivityIsLaunched(false);

        super.onStop();

        AnalyticsHelper.reportCloseHomeTile();

    }

    @Override
    protected void onDestroy() {
        PreferenceSettings.getInstance().setActivityIsLaunched(false);
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(false);
        AdsManager.getInstance(this).destroy();
        // Releases the binding made in onCreate.
        unbindService(billingServiceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the search action view: it is wired to this activity's searchable configuration,
        // shown expanded, given a localized hint and right-aligned in RTL locales.
        getMenuInflater().inflate(R.menu.searching_menu, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        tabSearchItem = menu.findItem(R.id.search_menu_item);
        searchView = (SearchView) tabSearchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        final String hintSearch = LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint));
        searchView.setQueryHint(hintSearch);
        if (LocaleUtils.getInstance().isRtlLocale()) {
            searchView.setGravity(Gravity.RIGHT);
        }
        // Both callbacks pass the text to the visible tab fragments and return false, so the
        // SearchView still runs its default submit and suggestion handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchProcessing(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchProcessing(newText);
                return false;
            }
        });

        Log.e(TAG, "onCreateOptionsMenu has been called. " + mTabMenuAdapter.getTotalFragments());

        // Defaults to the first page when no fragment reports itself visible. The map key of the
        // visible fragment is used as an index into the adapter's pages.
        int pageIndex = 0;
        Map<Integer, BaseFragment> fragmentsList = mTabMenuAdapter.getTotalFragments();

        // Looking for the necessary tab
        for (Iterator<Map.Entry<Integer, BaseFragment>> it = fragmentsList.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, BaseFragment> pair = it.next();

            BaseFragment f = pair.getValue();
            if (f.isActuallyVisible()) {
                pageIndex = pair.getKey();
                break;
            }
        }

        // The search item is shown for the same four page types for which onPageSelected makes it
        // visible, so the two lists must agree.
        if (mTabMenuAdapter.getPages().get(pageIndex).getType() == PageModel.Type.PODCAST
                || mTabMenuAdapter.getPages().get(pageIndex).getType() == PageModel.Type.REMINDERS
                || mTabMenuAdapter.getPages().get(pageIndex).getType() == PageModel.Type.SCHEDULE
                || mTabMenuAdapter.getPages().get(pageIndex).getType() == PageModel.Type.VIDEOS) {
            tabSearchItem.setVisible(true);
        } else {
            tabSearchItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public SearchView getSearchViewForFragments() {
        return this.searchView;
    }

    /**
     * Sends each query change to every fragment reporting itself visible; hidden tabs never see
     * the query.
     */
    private void searchProcessing(String query) {
        Map<Integer, BaseFragment> fragmentsList = mTabMenuAdapter.getTotalFragments();

        // Looking for the necessary tab
        for (Iterator<Map.Entry<Integer, BaseFragment>> it = fragmentsList.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, BaseFragment> pair = it.next();

            BaseFragment f = pair.getValue();
            if (f.isActuallyVisible()) {
                f.searchProcessing(query);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            // MenuBuilder hides icons in the overflow menu unless setOptionalIconsVisible is
            // called, so it is invoked through reflection. A missing method is only printed; any
            // other reflection failure is rethrown as RuntimeException.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void retryMainModelRequest() {
        // Re-sends the same feed notification name registered in onResume, plus the playing-songs
        // notification.
        SollavoDataStore.getInstance().resend("FEED_REQUEST_NOTIFICATION" + getPageSourceValue());
        SollavoDataStore.getInstance().resend("PLAYING_SONGS_NOTIFICATION");

    }

    public TabsMenuAdapter getTabsMenuAdapter() {
        return this.mTabMenuAdapter;
    }

    public ViewPager getViewPager() {
        return this.mViewPager;
    }

    /**
     * Returns true only when playback was started. While no live show is known or the activity is
     * not resumed, it returns false without setting the flag, so a later call can try again. Once
     * both conditions hold, the flag is set before deciding, so a failed condition is not retried.
     * Playback starts only when the player is idle, the show has a stream URL, and either the
     * playback store asks for auto-play or the launching intent carries AUTOPLAY_KEY as true.
     */
    private boolean checkForAutoPlay() {
        Log.d("BJ", "checkForAutoPlay");
        boolean started = false;
        if (_didCheckForAutoPlay) {
            Log.d("BJ", "checkForAutoPlay false 1");
        } else if (mLiveShow == null || !isInResumedState()) {
            Log.d("BJ", "checkForAutoPlay false 2");
        } else {
            _didCheckForAutoPlay = true;

            final boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY_KEY, false);

            if (PlaybackServiceHelper.isIdle() && mLiveShow.getStreamUrl() != null
                    && (PlaybackDataStore.getInstance().shouldAutoPlay() || autoPlay)) {
                PlaybackServiceHelper.playLive(TabsBaseActivity.this);
                started = true;
                Log.d("BJ", "checkForAutoPlay true");
            } else {
                Log.d("BJ", "checkForAutoPlay false 3");
            }
        }
        return started;
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // Delivers the model to every fragment reporting itself visible; unlike
        // onCreateOptionsMenu, this loop does not stop at the first match.
        Map<Integer, BaseFragment> fragmentsList = mTabMenuAdapter.getTotalFragments();
        // Looking for the necessary tab
        for (Iterator<Map.Entry<Integer, BaseFragment>> it = fragmentsList.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, BaseFragment> pair = it.next();
            BaseFragment f = pair.getValue();
            if (f.isActuallyVisible()) {
                f.notifiedModelFetched(notificationName, model);
            }
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // Failures are routed the same way as successes, only to fragments reporting themselves
        // visible.
        Map<Integer, BaseFragment> fragmentsList = mTabMenuAdapter.getTotalFragments();
        // Looking for the necessary tab
        for (Iterator<Map.Entry<Integer, BaseFragment>> it = fragmentsList.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, BaseFragment> pair = it.next();
            BaseFragment f = pair.getValue();
            if (f.isActuallyVisible()) {
                f.notifiedModelFetchFailed(notificationName, error);
            }
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();

        // Brings back the pager that showErrorMessage hid.
        mViewPager.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrorMessage(final String errorMessage) {
        super.showErrorMessage(errorMessage);

        // Hides the tab content while the base class shows the error; hideErrorContainer restores
        // it.
        mViewPager.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        // Unlike the notification handlers, this refreshes every created fragment, visible or not,
        // and rebuilds the drawer menu afterwards.
        Map<Integer, BaseFragment> fragmentsList = mTabMenuAdapter.getTotalFragments();
        for (BaseFragment f : fragmentsList.values()) {
            f.refreshPage(show, song, isLive);
        }

        refreshMenuDrawer();
    }

    @Override
    public void onPageSelected(int position) {
        // Runs on each page change: ads are re-initialised, any search is cleared, per-type
        // analytics and the interstitial check run, and then search visibility is set.
        List<PageModel> pages = mTabMenuAdapter.getPages();
        PlaybackService playbackService = PlaybackService.getInstance();

        AdsManager.getInstance(this).reInitAdsIfNeed();

        // Only VIDEOS, SCHEDULE, PODCAST and REMINDERS set this to true, so any other page type
        // hides the search item.
        boolean visible = false;
        final PageModel page = pages.get(position);
        // Clears and collapses the search so a query typed on one tab does not carry over to the
        // next.
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();
        }

        if (tabSearchItem != null) {
            tabSearchItem.collapseActionView();
        }
        // With no playback service instance, the interstitial check is told that nothing is
        // playing.
        final boolean isPlaying = playbackService != null ? playbackService.isPlaying() : false;
        switch (page.getType()) {
            case HOME: {
                AnalyticsHelper.reportOpenHomePage();
                // Interstitials are considered only for user-driven changes; a programmatic
                // selection from setupTabItems arrives with manualSwitching false.
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                break;
            }
            case ACTIVITY: {
                AnalyticsHelper.reportOpenNewsfeedPage();
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                break;
            }
            case PLAYLIST: {
                if (manager != null) {
                    manager.showTrigger(LorrinoManager.PLAYLIST_KEY);
                }

                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                break;
            }
            case VIDEOS: {
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                AnalyticsHelper.reportOpenVideosPage();
                visible = true;
                break;
            }
            case SCHEDULE: {
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                AnalyticsHelper.reportOpenListenAgainPage();
                visible = true;
                break;
            }
            case PODCAST: {
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                visible = true;
                break;
            }
            case REMINDERS: {
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                visible = true;
                AnalyticsHelper.reportOpenRemindersPage();
                break;
            }
            case FAVORITES: {
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                AnalyticsHelper.reportOpenFavoritesPage();
                break;
            }

            case WEB: {
                final String webUrl = (String) page.getParam("url");
                final Bundle args7 = new Bundle();
                args7.putString("com.sollavo.kiss.WebActivity.WEB_URL_KEY", webUrl);
                if (manualSwitching) {
                    AdsManager.getInstance(TabsBaseActivity.this).showInterstitialIfNeeded(3, isPlaying);
                }
                break;
            }

        }
        // Reset after every selection, so only the single programmatic change made during setup
        // skips the interstitial.
        manualSwitching = true;
        if (tabSearchItem != null) {
            tabSearchItem.setVisible(visible);
        }
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        // This screen's own page type, used by getToolbarTitle and getOwnIndex.
        return PageModel.Type.HOME;
    }

    @Override
    protected String getToolbarTitle() {
        // This method also records in the data store whether client features hold a page of this
        // type. If they do, that page's title is used and the default-home flag is cleared. If
        // they don't, or there are no client features, the flag is set and the current station
        // name becomes the title.
        final PageModel.Type type = getDrawerItemType();
        final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        final PageModel model = clientFeatures != null ? clientFeatures.getPageModel(type) : null;
        String title;
        if (model != null) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
            title = model.getTitle(this);
        } else {
            SollavoDataStore.getInstance().setUseDefaultHome(true);
            title = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return title;
    }

    @Override
    protected boolean isMainScreen() {
        return true;
    }

    protected void setupTabs() {
        // The activity listens to page changes and reads the requested tab from the intent. It
        // then fills the adapter before linking the TabLayout, so the tabs are built from the
        // adapter's pages.
        mViewPager = (ViewPager) findViewById(R.id.tabMainMenu);
        mViewPager.addOnPageChangeListener(this);
        tabs = (TabLayout) findViewById(R.id.menuItemTabs);
        tabs.setVisibility(View.VISIBLE);
        tabIndex = this.getIntent().getStringExtra(SELECTED_TAB_KEY);
        setupTabItems();
        tabs.setupWithViewPager(mViewPager);
    }

    private void setupTabItems() {
        // Tabbed client features supply only the tab pages; otherwise all pages are used. Without
        // features the list is empty.
        final ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();

        List<PageModel> pages;
        if (features != null && features.getPagesModel() != null) {
            if (features.isTabbed()) {
                pages = features.getPagesModel().getTabPages();
            } else {
                pages = features.getPagesModel().getPages();
            }
        } else {
            pages = new ArrayList<>();
        }
        // Tab mode depends on the page count. 5 pages give a scrollable strip and 2 to 4 a fixed
        // one. 1 page is fixed only while the default-home flag is set; otherwise, and with 0
        // pages, the strip is hidden.
        if (pages.size() > 4) {
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else if ((pages.size() > 1) || ((pages.size() == 1) && (SollavoDataStore.getInstance().getUseDefaultHome()))) {
            tabs.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabs.setVisibility(View.GONE);
        }

        // A HOME page among the tabs clears the default-home flag, but only after that flag has
        // been used for the tab mode above.
        if (isIncludeHomePage(pages)) {
            SollavoDataStore.getInstance().setUseDefaultHome(false);
        }
        boolean isRtl = LocaleUtils.getInstance().isRtlLocale();

        mOwnDrawerIndex = getOwnIndex(pages);

        Log.e(TAG, "Create new tab Adapter");
        mTabMenuAdapter = new TabsMenuAdapter(getSupportFragmentManager(), this, pages, mOwnDrawerIndex);
        mViewPager.setAdapter(mTabMenuAdapter);
        // Positions below refer to the adapter's list, which is the one the pager shows, so the
        // lookup uses it rather than the list passed in.
        pages = mTabMenuAdapter.getPages();

        // Stays -1 when no page type key equals tabIndex, including when the extra is absent.
        int index = -1;
        for (PageModel page : pages) {
            if (page.getType().getKey().equals(tabIndex)) {
                index = pages.indexOf(page);
                break;
            }
        }

        // In RTL locales the pages are shown in reverse order
        if (isRtl && (pages.size() > 0)) {
            // Example in an RTL locale: with four pages and no matching key, the pager moves to
            // position 3.
            if (index >= 0 && index < pages.size()) {
                manualSwitching = false;
                mViewPager.setCurrentItem(index);
            } else {
                manualSwitching = false;
                mViewPager.setCurrentItem(pages.size() - 1);
            }
        } else {
            // Index 0 is skipped here, leaving the pager where it is and manualSwitching
            // untouched.
            if (index > 0 && index < pages.size()) {
                manualSwitching = false;
                mViewPager.setCurrentItem(index);
            }
        }

    }

    /**
     * True when any page is of HOME type; false for a null or empty list.
     */
    private boolean isIncludeHomePage(List<PageModel> pages) {
        if (pages != null) {
            for (PageModel tabModel : pages) {
                if (tabModel.getType() == PageModel.Type.HOME) {
                    return true;
                }
            }
        }
        return false;
    }

    // A station chosen in the drawer is switched to once the drawer has closed
    @Override
    public void onDrawerClosed(View drawerView) {
        // Runs the pending station switch after the base class handles the close, then clears it
        // so it fires only once.
        super.onDrawerClosed(drawerView);
        if (mDrawerClosedRunnable != null) {
            mDrawerClosedRunnable.run();
            mDrawerClosedRunnable = null;
        }
    }

    @Override
    protected void onNewCurrentShow(ShowModel show) {
        super.onNewCurrentShow(show);
        // The result is ignored; each new show gives a deferred auto-play check another chance
        // until the check has been made.
        checkForAutoPlay();
    }

    @Override
    public int getOwnIndex(List<PageModel> pages) {
        for (int i = 0; i < pages.size(); i++) {
            PageModel tabModel = pages.get(i);
            if ((tabModel.getType() == getDrawerItemType()) && tabModel.getSource().equals(getPageSourceValue())) {
                return i;
            }
        }
        return -1;
    }

    private class StationSwitchAdapter extends RecyclerView.Adapter<StationSwitchAdapter.ViewHolder> {

        /**
         * Read once when the adapter is built; after that only mSelected changes, and only on a
         * click.
         */
        private StationInfo[] mStationInfoList;
        private int mSelected;

        public StationSwitchAdapter() {
            super();
            mStationInfoList = SollavoDataStore.getInstance().getStationsInfo();
            mSelected = SollavoDataStore.getInstance().getCurrentStationIndex();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_station_switch, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The selected state marks the current station's row; notifyDataSetChanged after a
            // click rebinds every row, which clears the old highlight.
            holder.itemView.setSelected(mSelected == position);
            final StationInfo info = mStationInfoList[position];
            holder.ivLogo.setImageResource(info.getLogoResourceId());
            holder.tvName.setText(info.getName());
            holder.tvDescription.setText(info.getStrapline());
        }

        @Override
        public int getItemCount() {
            return mStationInfoList.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView ivLogo;
            TextView tvName;
            TextView tvDescription;

            public ViewHolder(View view) {
                super(view);
                ivLogo = (ImageView) view.findViewById(R.id.stationImg);
                tvName = (TextView) view.findViewById(R.id.stationName);
                tvDescription = (TextView) view.findViewById(R.id.stationDesc);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // Tapping the already-selected row does nothing. The highlight moves at once,
                // while the actual switch waits for the drawer to close.
                if (mSelected != position) {
                    onStationSelected(mStationInfoList[position]);
                    mSelected = position;
                    notifyDataSetChanged();
                }
            }
        }
    }

    private void onStationSelected(final StationInfo stationInfo) {
        // Deferred until onDrawerClosed: it sets the new current station, reports it, stops
        // playback, marks the switch and restarts the activity.
        mDrawerClosedRunnable = new Runnable() {
            @Override
            public void run() {
                SollavoDataStore.getInstance().setCurrentStation(stationInfo.getId());
                AnalyticsHelper.reportStationChanged(stationInfo.getName());
                PlaybackServiceHelper.stop(getApplicationContext());
                setStationSwitched(true);
                restart(true);
            }
        };
    }

}
