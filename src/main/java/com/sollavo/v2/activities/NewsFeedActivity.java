/*
 * Shows a scrolling feed of posts from the shared data store, with native ads mixed in when client
 * features allow it. onResume registers for a notification keyed by notification type plus page
 * source and reads the current posts. Posts from that read or from a later notifiedModelFetched
 * both go through setPosts, which fills the adapter. Pull-to-refresh asks for the posts again, and
 * onPause unregisters with the same key. Client features, read at creation or sent later by
 * notification, decide whether the list shows the plain feed adapter or the ad wrapper around it.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.FeedAdapter;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.decoration.ListDivider;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

public class NewsFeedActivity extends DrawerBaseActivity implements FeedAdapter.OnFeedItemClickListener {

    /**
     * Last non-null posts applied by setPosts. The error branches read it to decide whether
     * anything is on screen.
     */
    private PostsModel mPosts;
    private FeedAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mPullToRefreshView;
    private View mNewStoriesButton;
    private View mLoadingView;
    AdsModel adsModel;
    ClientFeaturesModel featuresModel;
    /**
     * Ad wrapper around mAdapter. It stays null until setupAdapter runs with a non-null features
     * model.
     */
    protected FeedNativeAdsAdapter adapterWrapper;
    /**
     * Chooses between the large and small native ad unit in setupAdapter.
     */
    boolean useLargeImage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsfeed_activity);

        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.newsFeedListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true here, where onResume passes false. The return value is dropped, and
                // the spinner is stopped in notifiedModelFetched or notifiedModelFetchFailed.
                SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), true);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.newsFeedListView);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // getDrawerItemType is overridable, so subclasses that return another type get no divider.
        if (getDrawerItemType() == PageModel.Type.ACTIVITY) {
            mRecyclerView.addItemDecoration(new ListDivider(1));
        }

        mAdapter = new FeedAdapter();
        mAdapter.setOnFeedItemClickListener(this);
        // The plain adapter is attached first, so the list works even when no features model
        // exists yet and setupAdapter does nothing.
        mRecyclerView.setAdapter(mAdapter);
        featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        setupAdapter();

        mLoadingView = findViewById(R.id.loadingProgressBar);
        mNewStoriesButton = findViewById(R.id.newsfeedNewStoriesButton);
        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.smoothScrollToPosition(0);
                v.setVisibility(View.GONE);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Once the list is back at the very top, the new-stories prompt has served its
                // purpose, whether or not the user tapped it.
                if (mRecyclerView.computeVerticalScrollOffset() == 0) {
                    mNewStoriesButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing while featuresModel is null. Otherwise it builds the wrapper for the chosen ad
     * size, with the activity frequency and start position. The wrapper only replaces mAdapter
     * when that size's unit id is non-null. For example, with useLargeImage true and
     * getNativeIdLarge() null, the wrapper is built but the list keeps mAdapter.
     */
    private void setupAdapter(){
        boolean isDefaultAdapter = true;
        if(featuresModel!=null){
            adsModel = featuresModel.getFeatureAds();
            if(!useLargeImage){
                adapterWrapper = new FeedNativeAdsAdapter(this, adsModel.getNativeUnitId());
                adapterWrapper.setSizeOfAd(false);
            }
            else {
                adapterWrapper = new FeedNativeAdsAdapter(this, adsModel.getNativeIdLarge());
                adapterWrapper.setSizeOfAd(true);
            }
            adapterWrapper.setNoOfDataBetweenAds(adsModel.getActivityNativeFrequency());
            adapterWrapper.setAdStartPosition(adsModel.getActivityNativeStartPosition());
            adapterWrapper.setAdapter(mAdapter);
            // Show ads only when a native ad unit is configured for the chosen size
            if(!useLargeImage){
                isDefaultAdapter = adsModel.getNativeUnitId()==null;
            }
            else {
                isDefaultAdapter = adsModel.getNativeIdLarge()==null;
            }
            if(isDefaultAdapter){
                mRecyclerView.setAdapter(mAdapter);
            }
            else {
                mRecyclerView.setAdapter(adapterWrapper);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wrapper exists only if setupAdapter found a features model, hence the null check.
        if (adapterWrapper != null) {
            adapterWrapper.destroyAds();
        }
    }

    @Override
    protected void refreshPage(final ShowModel show, final SongModel song, boolean isLive) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This key must match the one in onPause, notifiedModelFetched and retryMainModelRequest.
        // For example, it is "NEWSFEED_POSTS_NOTIFICATION" plus the page source value.
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue());

        // A null result leaves the loading view showing until posts arrive through
        // notifiedModelFetched.
        setPosts(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        AnalyticsHelper.reportOpenPostsActivity(getContentType());
        AnalyticsHelper.reportClosePost();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue());
        AnalyticsHelper.reportClosePostsActivity(getContentType());
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsHelper.reportClosePost();
        // Image requests with these two tags are cancelled only when the activity is really
        // closing, not on every stop.
        if (isFinishing()) {
            Picasso.with(this).cancelTag("playlist_hero_view_tag");
            Picasso.with(this).cancelTag("feed_card_view_tag");
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.ACTIVITY;
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        Logger.logD("Posts? fetched - " + notificationName);
        // Only the notification for this screen's key updates the feed. Other notifications fall
        // through to the features branch.
        if (notificationName.equals(getNotificationType() + getPageSourceValue())) {
            Logger.logD("Got posts - " + notificationName);
            setPosts((PostsModel) model);
            mPullToRefreshView.setRefreshing(false);
            // After a fetch, an error message is shown if the post list is null or empty. For
            // example, a model with zero posts shows the generic content error.
            if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
                showErrorMessage(getResources().getString(R.string.generic_content_error_message));
            } else {
                hideErrorContainer();
            }
        }else if (notificationName.equals("CLIENT_FEATURES_NOTIFICATION")) {

            // Features are applied only once. A model already read in onCreate is not replaced.
            if(featuresModel==null) {
                featuresModel = (ClientFeaturesModel) model;
                setupAdapter();
            }

        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        mPullToRefreshView.setRefreshing(false);
        // A failure replaces the feed with an error only when nothing is loaded. Otherwise the old
        // posts stay visible.
        if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
            showErrorMessage(getResources().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue());
    }


    @Override
    protected void showErrorMessage(String errorMessage) {
        // Hides the pull-to-refresh view while the error shows. hideErrorContainer makes it
        // visible again.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(errorMessage);
    }

    @Override
    protected void hideErrorContainer() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        super.hideErrorContainer();
    }

    private void setPosts(PostsModel posts) {
        // Posts equal to those already shown cause no re-render and no new-stories prompt.
        if (posts != null && !posts.equals(mPosts)) {
            Logger.logD("Setting posts");
            mPosts = posts;

            hideErrorContainer();

            // Shows the prompt only when the user has scrolled past the first item, so new posts
            // at the top would be out of sight.
            if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
                mNewStoriesButton.setVisibility(View.VISIBLE);
            }

            mAdapter.setFeed(mPosts.getPosts());

        }

        // Any non-null result ends the loading state, even if it matched the current posts.
        if (posts != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.NEWSFEED;
    }

    protected String getNotificationType() {
        return "NEWSFEED_POSTS_NOTIFICATION";
    }

    @Override
    public void onFeedItemClick(PostModel post, int position) {
        // Uses the click URL as the page title when the post has no title.
        String pageTitle = (post.getTitle() == null) ? post.getClickURL() : post.getTitle();
        // Song posts open no page and only report analytics. Video posts open in landscape and
        // pause playback first.
        boolean openWebActivity = post.getType() != PostModel.Type.SONG;
        boolean forceLandscape = post.getType() == PostModel.Type.VIDEO;
        boolean pausePlayback = forceLandscape;

        if (pausePlayback)
            PlaybackServiceHelper.pause(getApplicationContext());

        if (openWebActivity) {
            Intent webActivityIntent = WebActivity.getWebActivityIntent(this,
                    post.getClickURL(), pageTitle, false, false, forceLandscape);
            startActivity(webActivityIntent, null, true, false, false);
        }

        AnalyticsHelper.reportOpenPostWithType(post.getType(), position);
    }
}
