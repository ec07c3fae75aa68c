/*
 * Drives the home screen, which shows either a grid of feed tiles under a hero header or, when the
 * store's default-home flag is set, a single panel with the played show or song image, a title, a
 * subtitle and a blurred copy of that image as background. onResume applies the models the data
 * store already caches and registers for feed and tile notifications, which notifiedModelFetched
 * then routes to setFeed, updateCurrentShow or updateHeroPlayingSong; onPause unregisters the same
 * names. Hero, tile, image and menu clicks open show details, other apps, collections, in-app
 * pages, web pages or videos. The fields playListPosition, baseActivity and isSongImage are shared
 * between the click paths, so the methods that set them must run before the code that reads them.
 */
package com.sollavo.v2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.activities.EmbeddedVideoActivity;
import com.sollavo.v2.activities.KissTVActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.ShowDetailsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.VideosActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.HomeAdapter;
import com.sollavo.v2.decoration.HomeTilesDivider;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.RatioImageView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import org.json.JSONException;

/**
 * Registered with its own adapter as the item click listener, so onHeroClick and onTileClick
 * receive every hero and tile tap from the grid.
 */
public class HomeFragment extends BaseFragment implements HomeAdapter.OnItemClickListener {
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Bundle key under which the auto-play flag is stored in onSaveInstanceState and read back in
     * setupCreatedView, so the value survives the fragment being recreated.
     */
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.kiss.HomeActivity.STATE_DIDCHECKFORAUTOPLAY";

    private boolean _didCheckForAutoPlay;

    private RecyclerView mRecyclerView;

    private HomeAdapter mAdapter;
    private View mProgressBar;
    /**
     * Last feed passed to setFeed; null means nothing has loaded yet, which both notification
     * handlers use to decide whether to show an error.
     */
    private FeedModel _feedModel;
    /**
     * Kept as a field because the span size lookup reads its span count and onResume resets that
     * count.
     */
    private GridLayoutManager manager;

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, final Bundle savedInstanceState) {
        // The default-home flag is read only here, yet setFeed, refreshPage and hideErrorContainer
        // all branch on it, so a change in the store takes effect only when the view is created
        // again.
        useDefault = SollavoDataStore.getInstance().getUseDefaultHome();

        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        // Push registration is checked only when client features are already cached; with null
        // features the check is skipped for this view.
        if (clientFeaturesModel != null) {
            GcmRegisterUtils gcmRegisterUtils = new GcmRegisterUtils(getActivity());
            gcmRegisterUtils.checkGcm(clientFeaturesModel.getPushRegId(), clientFeaturesModel.getPushSenderId());
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        /*Default design components*/
        defaultContainer = view.findViewById(R.id.default_home_container);
        // Only the default panel is toggled here; the recycler view's visibility is left to
        // setFeed and the error handlers.
        defaultContainer.setVisibility(useDefault ? View.VISIBLE : View.GONE);
        imgBachground = (ImageView) view.findViewById(R.id.blure_background_image);
        showImage = (RatioImageView) view.findViewById(R.id.default_hero_image);
        title = (TwitterTextView) view.findViewById(R.id.default_station_name);
        subtitle = (TwitterTextView) view.findViewById(R.id.default_station_summary);

        // False on first creation, because there is no saved bundle yet.
        _didCheckForAutoPlay = (savedInstanceState != null && savedInstanceState.getBoolean(STATE_DIDCHECKFORAUTOPLAY, false));

        mAdapter = new HomeAdapter(getActivity());
        mAdapter.setOnItemClickListener(this);

        // Default number of columns in home grid is one.
        int numberOfColumns = 1;
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null) {
            numberOfColumns = clientFeatures.getNumOfColumns();
        }

        // This is a next resort. In case there is no real value for number of columns, it should be 1.
        if (numberOfColumns < 1) {
            numberOfColumns = 1;
        }
        // The column count falls back to 1 when features are missing or report zero or a negative
        // count; for example, getNumOfColumns() of 0 gives a single-column grid.
        manager = new GridLayoutManager(getActivity(), numberOfColumns);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header positions take every column and tiles take one; with 3 columns the hero
                // fills a whole row and the tiles below it form rows of three.
                return mAdapter.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(manager);
        // The divider receives the span count as it stands at creation.
        mRecyclerView.addItemDecoration(new HomeTilesDivider(getActivity(), manager.getSpanCount()));

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only the first attached child is checked, so the parallax applies only while the
                // hero is still the top item on screen.
                View view = recyclerView.getChildAt(0);
                if (view instanceof HeroView) {
                    // The hero image moves by half the scrolled distance; a hero whose top is at
                    // -200 px has its image shifted by +100 px, so it appears to scroll at half
                    // speed.
                    ViewCompat.setTranslationY(((HeroView) view).getImageView(), -view.getTop() / 2f);
                }
            }
        });

        mProgressBar = view.findViewById(R.id.loadingProgressBar);

        // Setting title back to the current station name.
        StationInfo cur = SollavoDataStore.getInstance().getCurrentStationInfo();
        // The title is replaced only when the station has a non-empty name; otherwise the toolbar
        // keeps its current text.
        if (cur != null && !TextUtils.isEmpty(cur.getName())) {
            setToolbarTitle(cur.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the TV action cannot appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the superclass call so the flag is in the bundle with the rest of the
        // saved state.
        outState.putBoolean(STATE_DIDCHECKFORAUTOPLAY, _didCheckForAutoPlay);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        long start = System.currentTimeMillis();
        int numberOfColumns = 1;
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null) {
            numberOfColumns = clientFeatures.getNumOfColumns();
        }
        // This is a next resort. In case there is no real value for number of columns, it should be 1.
        if (numberOfColumns < 1) {
            numberOfColumns = 1;
        }
        // The column count is read again because the manager otherwise keeps the count chosen when
        // the view was created.
        manager.setSpanCount(numberOfColumns);

        // Cached models are applied before the listeners are registered, so the screen shows what
        // the store already holds; newer results arrive later through notifiedModelFetched.
        setFeed(SollavoDataStore.getInstance().getFeed(getPageSourceValue()));
        updateCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
        updateHeroPlayingSong(SollavoDataStore.getInstance().getPlayingSongs());

        // The feed notification name carries the page source value, so each source has its own
        // channel; onPause must unregister exactly these strings.
        SollavoDataStore.getInstance().registerListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(),
                "TILE_NOTIFICATION");

        // The same close report is also sent from onStop.
        AnalyticsHelper.reportCloseHomeTile();

        Log.e("Timing", "Adapter has " + mAdapter.getItemCount() + " items");

        // The whole adapter is redrawn, since any of the three calls above may have changed its
        // content.
        mAdapter.notifyDataSetChanged();
        long duration = System.currentTimeMillis() - start;
        Log.e("Timing", "onResume time is " + duration + " milliseconds");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must match the names registered in onResume, including the page source suffix, or this
        // fragment keeps receiving notifications while paused.
        SollavoDataStore.getInstance().unregisterListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(),
                "TILE_NOTIFICATION");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.reportCloseHomeTile();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // The TV action is added only when client features exist and enable TV;
        // onOptionsItemSelected handles its id.
        if (clientFeatures != null && clientFeatures.isKissTVEnabled()) {
            inflater.inflate(R.menu.main, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.action_tv) {
            onLiveTvClick();
            result = true;
        } else {
            // Any other item goes to the superclass, and its result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        // Not implemented for Home page
    }

    @Override
    public void searchProcessing(String query) {
        // Not implemented for Home page
    }

    /**
     * Does nothing when client features or the TV URL are missing; otherwise it stops audio
     * playback first and then opens the TV activity.
     */
    private void onLiveTvClick() {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel != null) {
            final String tvUrl = clientFeaturesModel.getTVURL();
            if (tvUrl != null) {
                PlaybackServiceHelper.stop(getActivity().getApplicationContext());
                KissTVActivity.startTVActivity(getActivity(), tvUrl, true, false);
            }
        }
    }

    @Override
    protected void onNewCurrentShow(ShowModel show) {
        super.onNewCurrentShow(show);
    }

    @Override
    protected void retryMainModelRequest() {
        // Asks the store to send the feed and the playing songs again; the answers come back
        // through notifiedModelFetched and notifiedModelFetchFailed.
        SollavoDataStore.getInstance().resend("FEED_REQUEST_NOTIFICATION" + getPageSourceValue());
        SollavoDataStore.getInstance().resend("PLAYING_SONGS_NOTIFICATION");
    }

    /**
     * A null feed clears the adapter, shows the progress bar and hides the grid; a non-null feed
     * hides the progress bar and shows the grid in both modes.
     */
    private void setFeed(FeedModel feedModel) {
        _feedModel = feedModel;

        if (_feedModel == null) {
            // Nothing to show.
            mAdapter.setFeed(null);
            // Show progress.
            mProgressBar.setVisibility(View.VISIBLE);
            // Hide recycler view.
            mRecyclerView.setVisibility(View.GONE);
        } else {
            if (!useDefault) {
                // Tiles and hero settings reach the adapter only in tile mode; in default mode the
                // adapter keeps whatever it held before.
                mAdapter.setFeed(_feedModel.getTiles());
                mAdapter.setHeroType(_feedModel.getHeroType());

                mAdapter.setHeroImage(_feedModel.getHeroImage());
                mAdapter.setHeroRatio(_feedModel.getHeroRatio());
            } else {
                Log.e(TAG,"HomeFragment.setFeed() Will be configured default Home page");
                // In default mode the panel is rebuilt from the played show and cached songs
                // rather than from the feed.
                setDefaultHomePage();
            }

            // Hide progress.
            mProgressBar.setVisibility(View.GONE);
            // Show recycler view.
            mRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    /*Default Home page handling section*/
    View defaultContainer;

    /**
     * Views of the default panel, looked up in setupCreatedView; they are used only when the
     * default-home flag is set.
     */
    private ImageView imgBachground;
    private RatioImageView showImage;
    private TwitterTextView title;
    private TwitterTextView subtitle;

    @Override
    public void refreshPage(ShowModel showModel, SongModel currentSong, boolean isPlayedShowLive) {
        // Ignored in tile mode, where the adapter shows the show and song instead.
        if (useDefault) {
            setDefaultHomePage(showModel, currentSong, isPlayedShowLive);
        }
    }

    /**
     * Uses the given values directly, while the overload with no arguments derives them from local
     * state.
     */
    protected void setDefaultHomePage(ShowModel playedShow, SongModel song, boolean isLive){
        updateDefaultHomePage(playedShow, song, isLive);
    }

    protected void setDefaultHomePage(){
        // The show being played is preferred; when none is set the live show is used instead.
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        if(playedShow == null){
            playedShow = mLiveShow;
        }

        // Live only when the chosen show is the live show and reports itself live; playing a
        // recorded show gives false, so getTitle and getSubtitle fall back to the show name and
        // the station name.
        boolean isLive = (playedShow != null && playedShow.equals(mLiveShow) &&  playedShow.isLive());
        SongModel currentSong = null;

        if(mPlayingSongs != null) {
            // fragment updates using local cache when we need to update the view,
            // if and when it was changed
            currentSong = mPlayingSongs.getCurrentSong();
            // The cached songs must also report live, so a live show with a non-live song list
            // still counts as not live.
            isLive &= mPlayingSongs.getIsLive();
        }

        updateDefaultHomePage(playedShow, currentSong, isLive);
    }

    private void updateDefaultHomePage(ShowModel playedShow, SongModel song, boolean isLive) {
        title.setText(getTitle(playedShow, song, isLive));
        subtitle.setText(getSubtitle(song, isLive));
        Picasso picasso = Picasso.with(getActivity());
        // getImageUrl also sets isSongImage, which the click listener below reads later.
        String imageURl = getImageUrl(playedShow, song, isLive);
        RequestCreator imageRequest;
        // An empty or malformed URL falls back to the current station's logo resource.
        if(!TextUtils.isEmpty(imageURl) && URLUtil.isValidUrl(imageURl)) {
            imageRequest = picasso.load(imageURl);
        }else {
            imageRequest = picasso.load(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId());
        }
        // Blur the background from whatever image ended up in the view.
        Callback imageLoadListener = new Callback() {
            @Override
            public void onSuccess() {
                // Runs on success and on error alike, so after a failure the background is blurred
                // from the placeholder.
                setBackgroundBlurImage();
            }

            @Override
            public void onError() {
                setBackgroundBlurImage();
            }
        };

        // The placeholder is shown while loading and stays there on error, so the view always
        // holds a drawable for the blur step.
        imageRequest
                .error(R.drawable.album_cover_placeholder)
                .placeholder(R.drawable.album_cover_placeholder)
                .into(showImage, imageLoadListener);


        // The listener is replaced on every update, so it reads the isSongImage value from the
        // most recent getImageUrl call.
        showImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isSongImage) {
                    // Stops when the host has no playlist tab; otherwise checkForPlayListItem has
                    // set playListPosition and baseActivity.
                    if (!checkForPlayListItem())
                        return;

                    boolean isLive = false;
                    ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                    PlaybackService mPlaybackService = PlaybackService.getInstance();
                    // Treated as live when nothing is playing, or when the played show is live; a
                    // paused or stopped service therefore counts as live.
                    if (mPlaybackService == null || !mPlaybackService.isPlaying())
                        isLive = true;
                    else {
                        if (show != null && show.isLive())
                            isLive = true;
                    }

                    if (playListPosition != -1 & isLive) {
                        // Switches the pager to the playlist tab index found by
                        // checkForPlayListItem.
                        baseActivity.getViewPager().setCurrentItem(playListPosition);
                    }
                }
            }
        });
    }

    /**
     * Blurs the bitmap currently shown in the hero image into the background; it skips the work
     * when there is no bitmap or the fragment is detached, and an IllegalStateException from the
     * bitmap work is logged.
     */
    private void setBackgroundBlurImage(){
        try {
            Bitmap bmp = ((BitmapDrawable) showImage.getDrawable()).getBitmap();
            if (bmp != null && getActivity() != null) {
                Bitmap bitmap = new ImageUtils(getActivity()).getBlurredBackground(bmp, 40, 30);
                ImageUtils.setBackground(imgBachground,bitmap);
            }
        } catch (IllegalStateException e) {
            Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
            e.printStackTrace();
        }

    }
    /**
     * Set by getImageUrl and read by the hero image click listener to decide whether a tap leads
     * to the playlist.
     */
    private boolean isSongImage = false;
    /**
     * The song image comes first; the show image replaces it when not live or when the song has no
     * URL, provided a show exists. Live with a song URL gives that URL and true; not live with a
     * show gives the show URL and false; not live without a show keeps the song URL and true.
     */
    private String getImageUrl(ShowModel playedShow, SongModel song, boolean isLive){
        String imageUrl = null;
        isSongImage = false;
        if(song != null) {
            imageUrl = song.getImageUrl();
            isSongImage = true;
        }
        if (!isLive || imageUrl == null) {
            if(playedShow != null) {
                imageUrl = playedShow.getImageUrl();
                isSongImage = false;
            }
        }
        return imageUrl;
    }
    /**
     * Starts from the station name and then the song title; when not live or the title is null,
     * the show name replaces it if a show exists. Not live with show "X" gives "X" even when a
     * song is cached.
     */
    private String getTitle(ShowModel playedShow, SongModel song, boolean isLive){
        String title = SollavoDataStore.getInstance().getCurrentStationName();
        if(song != null)
            title = song.getTitle();
        if (!isLive || title == null) {
            if(playedShow != null)
                title = playedShow.getName();
        }
        return title;
    }
    /**
     * The artist is used only while live and non-null; every other case shows the station name,
     * and no show data is consulted.
     */
    private String getSubtitle(SongModel song, boolean isLive){
        String subtitle = null;
        if(song != null)
            subtitle = song.getArtist();
        if (!isLive || subtitle == null) {
            subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return subtitle;
    }
    /**
     * ***************
     * <p/>
     * NOTIFICATIONS
     * <p/>
     * ***************
     */

    private void updateCurrentShow(ShowModel show) {
        // A null show is only logged, so the adapter keeps the previous show; the failure path
        // relies on this.
        Log.d(TAG, "updateCurrentShow: " + (show != null ? show.getName() : null));
        if (show != null) {
            mAdapter.setCurrentShow(show);
        }
    }

    private void updateHeroPlayingSong(PlayingSongsModel playingSongs) {
        Log.d(TAG, "updateHeroPlayingSong");
        // The hero song is set only from a live list; anything else clears it, so a stale song is
        // not shown over a non-live show.
        if (playingSongs != null && playingSongs.getIsLive()) {
            Log.d(TAG, "updateHeroPlayingSong isLive");
            mAdapter.setPlayingSong(playingSongs.getCurrentSong());
        } else {
            mAdapter.setPlayingSong(null);
        }
    }

    /**
     * Builds a show from the tile's title, image and time when the tile carries none; if that
     * throws JSONException nothing opens. The tile image is the shared element, named "showImage".
     */
    private void displayShowDetails(TileModel tile, View view) {
        ShowModel show = tile.getShow();
        if (show == null) {
            try {
                show = new ShowModel(tile.getTitle(), tile.getImageUrl(), tile.getTime());
            } catch (JSONException e) {
                Logger.logE("Failed to create fallback show object", e);
            }
        }

        if (show != null) {
            displayShowDetails(show, view.findViewById(R.id.home_tile_image), "showImage", tile.isEndless());
        }
    }

    /**
     * Tile taps always auto-play; the hero path calls the five-argument form directly with false.
     */
    private void displayShowDetails(ShowModel show, View sharedView, String sharedViewName, boolean isEndless) {
        displayShowDetails(show, sharedView, sharedViewName, true, isEndless);
    }

    /**
     * Index of the playlist page, or -1; written by displayShowDetails and checkForPlayListItem
     * and read by the hero image click listener.
     */
    int playListPosition = -1;
    /**
     * For "hero" taps it finds the first playlist page in the client features; if one exists and
     * the hero is showing a song, the details screen is not opened. Any other shared name always
     * opens it.
     */
    private void displayShowDetails(ShowModel show, View view, String sharedName, boolean isAutoPlay, boolean isEndless) {
        boolean startShowDetails = true;
        if(sharedName.equals("hero")){
            List<PageModel> pageModels = SollavoDataStore.getInstance().getClientFeatures().getPagesModel().getPages();
            // getting playlist index from client features.
            for(int i = 0; i< pageModels.size(); i++){
                if(pageModels.get(i).getType() == PageModel.Type.PLAYLIST){
                    playListPosition = i;
                    break;
                }
            }
            // if playlist index has not been changed
            if(playListPosition == -1){
                startShowDetails = true;
            } else {
                // stating show details only if is not song hero image.
                startShowDetails = !((HeroView)view).getIsSongHero();
            }
        }
        if(startShowDetails) {
            Intent intent = new Intent(getActivity(), ShowDetailsActivity.class);
            intent.putExtra(ShowDetailsActivity.SHOW_MODEL_KEY, show);
            intent.putExtra(ShowDetailsActivity.AUTOPLAY, isAutoPlay);
            intent.putExtra(ShowDetailsActivity.ENDLESS_KEY, isEndless);
            intent.putExtra(ShowDetailsActivity.SHAREDNAME_KEY, sharedName);

            // The shared element name equals sharedName, which is also sent as an extra so the
            // details screen can pair the transition with the same view.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view,
                    sharedName);

            ((PlayerBaseActivity) getActivity()).startActivity(intent, options.toBundle(), true, false, false);
        }
    }
    /**
     * Host activity cached by checkForPlayListItem and used by the image click listener to switch
     * tabs.
     */
    TabsBaseActivity baseActivity;
    private boolean checkForPlayListItem(){
        // Reset first, so a host without a playlist tab leaves -1 and the listener does not
        // switch.
        playListPosition = -1;
        if(getActivity() != null && getActivity() instanceof TabsBaseActivity) {
            baseActivity = (TabsBaseActivity) getActivity();
            List<PageModel> pageModels = baseActivity.getTabsMenuAdapter().getPages();
            // Returns at the first playlist page; false when the host is not a tabs activity or
            // has no playlist tab.
            for (int i = 0; i < pageModels.size(); i++) {
                if (pageModels.get(i).getType() == PageModel.Type.PLAYLIST) {
                    playListPosition = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * *********************
     * <p/>
     * NotificationListener
     * <p/>
     * *********************
     */

    @Override
    public void notifiedModelFetched(String notification, Object model) {
        // The error is shown only for a null model while the feed or the playing songs are still
        // missing; any non-null model hides it. A null model after the feed loaded but before any
        // songs arrive still shows the error.
        if (model == null && (_feedModel == null || mPlayingSongs == null)) {
            String errorMessage = "";
            // The string is read only while attached; otherwise an empty message is passed.
            if(this.isAdded())
                errorMessage = getResources().getString(R.string.generic_content_error_message);
            showErrorMessage(errorMessage);
        } else {
            hideErrorContainer();
        }

        // Null models stop here, after the error handling above.
        if (model == null) {
            return;
        }

        // Built the same way as in onResume, so it matches the registered feed channel for this
        // page source.
        String feedNotificationName = "FEED_REQUEST_NOTIFICATION" + getPageSourceValue();

        if (feedNotificationName.equals(notification)) {
            Log.e("Timing","Model came from notifiedModelFetched()");
            setFeed((FeedModel) model);
        } else {
            switch (notification) {
                case "CURRENT_SHOW_NOTIFICATION":
                    updateCurrentShow((ShowModel) model);
                    break;

                case "PLAYING_SONGS_NOTIFICATION":
                    updateHeroPlayingSong((PlayingSongsModel) model);
                    break;

                case "TILE_NOTIFICATION":
                    // Reapplies the stored feed, so the adapter picks up the tile changes from the
                    // same FeedModel.
                    setFeed(_feedModel);
                    break;
            }
        }

    }

    @Override
    public void notifiedModelFetchFailed(String notification, Throwable error) {
        if (notification.equals("FEED_REQUEST_NOTIFICATION" + getPageSourceValue())) {
            // A feed failure shows the connection error only when nothing is on screen yet, that
            // is a null feed or one with zero tiles.
            if (_feedModel == null || _feedModel.getTiles().size() == 0) {
                String errorMessage = "";
                if(this.isAdded())
                    errorMessage = getResources().getString(R.string.connection_error_message);
                showErrorMessage(errorMessage);
            }
        } else if (notification.equals("CURRENT_SHOW_NOTIFICATION")) {
            // Passing null only logs, because updateCurrentShow ignores null shows.
            updateCurrentShow(null);
        }
    }

    @Override
    protected void hideErrorContainer() {
        try {
            super.hideErrorContainer();
            // The grid is shown again only in tile mode; in default mode it stays hidden.
            if (!useDefault)
                mRecyclerView.setVisibility(View.VISIBLE);
        }catch (NullPointerException e){
            // A NullPointerException, for example when this runs before setupCreatedView has set
            // the recycler view, is logged instead of thrown.
            Log.e(TAG,e.getMessage());
        }
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        super.showErrorMessage(errorMessage);
        // Hides the grid so the error is not drawn over the tiles.
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * *********************************
     * <p/>
     * HomeAdapter.OnItemClickListener
     * <p/>
     * *********************************
     */

    @Override
    public void onHeroClick(ShowModel show, View view) {
        // The "hero" name turns on the playlist check in displayShowDetails; hero taps never
        // auto-play and are never endless.
        displayShowDetails(show, view, "hero", false);
    }

    @Override
    public void onTileClick(TileModel tileModel, int position, View view) {
        switch (tileModel.getType()) {
            case LISTEN_AGAIN:
            case STREAM:
            case PODCAST:
                // Show-like tiles open the details screen, with auto-play on.
                displayShowDetails(tileModel, view);
                break;

            case LAUNCH_APP:
                String packageName = tileModel.getPackageName();
                Logger.logD("LaunchApp: " + packageName);
                PackageManager pm = getActivity().getPackageManager();
                // A null launch intent means the package is not installed, so the tap goes to the
                // store app or, when no app handles the market scheme, to the web store page.
                Intent launchApp = pm.getLaunchIntentForPackage(packageName);
                if (launchApp != null) {	// App installed
                    startActivity(launchApp);
                } else {	// App not installed
                    try {	// Try open GooglePlay
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {	// GooglePlay not available
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
                break;

            case PRIVATE_COLLECTION:
                Intent intent = null;
                // Determine private collection type.
                if (tileModel.getPageType() == PageModel.Type.PODCAST) {
                    intent = new Intent(getActivity(), PodcastsActivity.class);
                } else if (tileModel.getPageType() == PageModel.Type.VIDEOS) {
                    intent = new Intent(getActivity(), VideosActivity.class);
                }
                // Check intent & source and open shows.
                if (intent != null) {
                    // The source and title extras are added only when a source exists; the title
                    // falls back to getTileTitle when the tile has no title.
                    if (tileModel.getSource() != null) {
                        // Configure the intent with special show source, and start new activity with podcasts/videos.
                        intent.putExtra(INTENT_SOURCE_KEY, tileModel.getSource());

                        String title = tileModel.getTitle();
                        // If no title exists, use tiles title.
                        if (title == null) {
                            title = tileModel.getTileTitle(getActivity());
                        }
                        intent.putExtra(INTENT_TITLE_KEY, title);
                    }
                    startActivity(intent);
                }
                break;

            case PAGE_LINK:
                // Page links switch to an in-app tab or drawer page instead of opening a URL.
                openTileDeepLink(tileModel.getClickUrl());
                break;

            default:
                String clickUrl = tileModel.getClickUrl();
                // Other tile types act only with a non-empty click URL, and analytics is reported
                // only in that case.
                if (!TextUtils.isEmpty(clickUrl)) {
                    String name = tileModel.getTitle();
                    String description = tileModel.getSummary();

                    boolean startWebActivity = true;

                    if (tileModel.getType() == TileModel.Type.VIDEO) {
                        PlaybackServiceHelper.stop(getActivity().getApplicationContext());
                        // Video tiles stop audio playback, and they open the embedded player only
                        // when the YouTube app is installed; without it they open in the web
                        // activity.
                        startWebActivity = !YouTubeIntents.isYouTubeInstalled(getActivity());
                    }

                    // Start WebActivity or EmbeddedVideoActivity depending on a media type of the tile.
                    if (startWebActivity) {
                        // The loader is shown for every tile type except video.
                        boolean isShowLoader = (tileModel.getType() != TileModel.Type.VIDEO) ? true : false;
                        Intent startWebActivityIntent = WebActivity.getWebActivityIntent(getActivity(), clickUrl, name,
                                false,
                                false, isShowLoader);
                        ((PlayerBaseActivity) getActivity()).startActivity(startWebActivityIntent,
                                null,
                                true,
                                false,
                                false);
                    } else {
                        Intent startEmbeddedActivityIntent = EmbeddedVideoActivity.getEmbeddedActivityIntent(getActivity(),
                                clickUrl,
                                name,
                                description,
                                false,
                                false,
                                false);
                        ((PlayerBaseActivity) getActivity()).startActivity(startEmbeddedActivityIntent,
                                null,
                                true,
                                false,
                                false);
                    }
                    AnalyticsHelper.reportOpenHomeTile(tileModel.getType(), position);
                }
                break;
        }
    }

    /**
     * Maps the link key to a page type and, if client features have that page, selects it: side
     * pages by their index in the drawer, tabs by their index in the tab bar. Empty links, unknown
     * keys and missing features do nothing.
     */
    private void openTileDeepLink(String tileDeepLink) {
        // Use PageModel.Type.class method to get type of page associated with value.
        if (!TextUtils.isEmpty(tileDeepLink)) {
            PageModel.Type linkType = PageModel.Type.fromKey(tileDeepLink);
            if (linkType != null) {
                ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
                if (clientFeaturesModel != null) {
                    // Compare deep link type with All available pages.
                    if (clientFeaturesModel.getPageModel(linkType) != null) {
                        // Side pages live in the drawer rather than in the tab bar, so they are
                        // looked up in the drawer's page list.
                        if(clientFeaturesModel.getPageModel(linkType).isItSidePage()){
                            // Needed page is not a tab, select right menu item.
                            // Find corresponding page model in the drawer.
                            if (!tileDeepLink.equals("web")) {	// <- page web is not in drawer menu
                                List<PageModel> drawerPages = ((TabsBaseActivity)getActivity()).getDrawerAdapter().getPages();
                                for (int i = 0; i < drawerPages.size(); i++) {
                                    if (drawerPages.get(i).getType() == linkType) {
                                        // Get page info for all fragments in drawer. Get needed page by its type.
                                        ((DrawerBaseActivity) getActivity()).onPageSelect(i, 1);
                                        // Close drawer, select needed item.
                                        ((DrawerBaseActivity) getActivity()).onDrawerClosed(null);
                                        // Stops at the first drawer page of that type.
                                        return;
                                    }
                                }
                            }
                        } else {
                            // Needed page is a tab, simply select needed tab.
                            List<PageModel> tabPages = ((TabsBaseActivity)getActivity()).getTabsMenuAdapter().getPages();
                            for (int i = 0; i< tabPages.size(); i++) {
                                // The loop does not stop at a match, so if several tabs share the
                                // type, the last one ends up selected.
                                if (tabPages.get(i).getType() == linkType) {
                                    // Get page info for all fragments in tabs. Get needed page by its type.
                                    ((TabsBaseActivity)getActivity()).selectNeededTab(i);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
