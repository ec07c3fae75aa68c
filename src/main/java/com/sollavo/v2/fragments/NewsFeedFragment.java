/*
 * Shows a feed of posts from the data store in a RecyclerView with pull-to-refresh. When client
 * features give a native ad unit, the feed adapter is wrapped in an ads adapter. While resumed,
 * the fragment listens under a key made of the notification type plus the page source value.
 * Results arrive in notifiedModelFetched, and setPosts feeds them to the adapter and toggles the
 * loading view. Subclasses can change what is loaded through the protected content-type and
 * notification-type getters.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.FeedAdapter;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.decoration.ListDivider;
import com.bralevio.v2.rc.R;

public class NewsFeedFragment extends BaseFragment implements FeedAdapter.OnFeedItemClickListener {

    private FeedAdapter mAdapter;
    private SwipeRefreshLayout mPullToRefreshView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private PostsModel mPosts;
    private View mLoadingView;
    private View mNewStoriesButton;
    /**
     * Cleared for the ACTIVITY drawer type; it picks the large or the regular native ad unit and
     * ad size.
     */
    boolean useLargeImage = true;
    /**
     * Created anew by each setupAdapter call, after the previous wrapper's ads are destroyed.
     */
    protected FeedNativeAdsAdapter adapterWrapper;
    AdsModel adsModel;
    ClientFeaturesModel featuresModel;

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.newsfeed_fragment, container, false);
    }

    @Override
    public void setParentSearchView(SearchView parentSearchView) {
        // TODO implement search in activities
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.newsFeedListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true where onResume passes false; the refreshing spinner is cleared in
                // notifiedModelFetched or notifiedModelFetchFailed.
                SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(),true);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.newsFeedListView);
        // Returning false refuses child-rectangle scroll requests, so focus changes inside a row
        // do not scroll the list.
        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false; //todo fix this hack
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);
        // This class returns ACTIVITY, so its rows get a divider and small ads; a subclass
        // returning another type keeps large images.
        if (getDrawerItemType() ==  PageModel.Type.ACTIVITY){
            mRecyclerView.addItemDecoration(new ListDivider(1));
            useLargeImage = false;
        }
        mAdapter = new FeedAdapter();
        mAdapter.setOnFeedItemClickListener(this);
        // The plain adapter goes in first; setupAdapter may swap in the ads wrapper when features
        // are already known.
        mRecyclerView.setAdapter(mAdapter);
        // When this is null, setupAdapter does nothing and the ads setup waits for
        // CLIENT_FEATURES_NOTIFICATION.
        featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        setupAdapter();

        mLoadingView = view.findViewById(R.id.loadingProgressBar);
        mNewStoriesButton = view.findViewById(R.id.newsfeedNewStoriesButton);
        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.smoothScrollToPosition(0);
                view.setVisibility(View.GONE);
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An offset of 0 means the list is back at the top, so the new-stories prompt is
                // no longer needed.
                if (NewsFeedFragment.this.mRecyclerView.computeVerticalScrollOffset() == 0) {
                    NewsFeedFragment.this.mNewStoriesButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds a native-ads wrapper around mAdapter using the ad frequency and start position from
     * the features. The wrapper is installed only if the chosen unit ID is non-null. Example: with
     * small images and a null getNativeUnitId, the plain mAdapter stays. Nothing happens while
     * featuresModel is null.
     */
    private void setupAdapter() {
        boolean notInitAdapter = true;
        if (featuresModel != null) {
            adsModel = featuresModel.getFeatureAds();
            if (adapterWrapper != null) {
                // The old wrapper's ads are released before it is replaced.
                adapterWrapper.destroyAds();
            }
            if (!useLargeImage) {
                adapterWrapper = new FeedNativeAdsAdapter(getActivity(), adsModel.getNativeUnitId());
                adapterWrapper.setSizeOfAd(false);
            } else {
                adapterWrapper = new FeedNativeAdsAdapter(getActivity(), adsModel.getNativeIdLarge());
                adapterWrapper.setSizeOfAd(true);

            }
            adapterWrapper.setNoOfDataBetweenAds(adsModel.getActivityNativeFrequency());
            adapterWrapper.setAdStartPosition(adsModel.getActivityNativeStartPosition());
            adapterWrapper.setAdapter(mAdapter);
            if (!useLargeImage) {
                if (adsModel.getNativeUnitId() != null) {
                    notInitAdapter = false;
                }
            } else {
                if (adsModel.getNativeIdLarge() != null) {
                    notInitAdapter = false;
                }
            }
            if (notInitAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRecyclerView.setAdapter(adapterWrapper);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapterWrapper != null) {
            adapterWrapper.destroyAds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This key is also used to unregister in onPause and to resend in retryMainModelRequest,
        // so notifications are received only while resumed.
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue());
        // Passes false, unlike the refresh path. Whatever comes back goes through setPosts, where
        // null keeps the loading view visible.
        setPosts(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(),false));

        AnalyticsHelper.reportOpenPostsActivity(getContentType());
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue());

        AnalyticsHelper.reportClosePostsActivity(getContentType());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.ACTIVITY;
    }

    @Override
    public void searchProcessing(String search) {
        // TODO implement search in activities
    }

    @Override
    public void notifiedModelFetched(String notification, Object model) {
        Logger.logD("Posts? fetched - " + notification);
        // Only notifications for this fragment's own key update the feed.
        if (notification.equals(getNotificationType() + getPageSourceValue())) {
            Logger.logD("Got posts - " + notification);
            setPosts((PostsModel)model);
            mPullToRefreshView.setRefreshing(false);
            // An empty or missing result shows the generic error. The resource is read only while
            // attached; otherwise an empty message is shown.
            if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
                String errorMess = "";
                if (getActivity() != null && isAdded()){
                    errorMess = getResources().getString(R.string.generic_content_error_message);
                }
                showErrorMessage(errorMess);
            } else {
                hideErrorContainer();
            }
        }else
        if (notification.equals("CLIENT_FEATURES_NOTIFICATION")) {
            // Features are applied only once; later feature notifications leave the adapter as it
            // is.
            if (featuresModel == null) {
                featuresModel = (ClientFeaturesModel) model;
                setupAdapter();
            }
        }
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {

    }

    @Override
    public void notifiedModelFetchFailed(String notification, Throwable error) {
        mPullToRefreshView.setRefreshing(false);
        //if mpost is null then show error otherwise something wrong with internet, but we already have some data
        if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0) {
            String errorMess = "";
            if (isAdded()){
                errorMess = getResources().getString(R.string.connection_error_message);
            }
            showErrorMessage(errorMess);
        }
    }

    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String message){
        // The error container replaces the refreshable list; hideErrorContainer reverses this.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer(){
        mPullToRefreshView.setVisibility(View.VISIBLE);
        super.hideErrorContainer();
    }

    /**
     * Null or equal posts leave the feed unchanged. If the user has scrolled down when new posts
     * arrive, the new-stories button appears. Example: first visible item 5 shows the button, and
     * tapping it scrolls to 0. Any non-null value hides the loading view.
     */
    private void setPosts(PostsModel posts) {
        if (posts != null && !posts.equals(mPosts)) {
            Logger.logD("Setting posts");
            mPosts = posts;
            hideErrorContainer();
            if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
                mNewStoriesButton.setVisibility(View.VISIBLE);
            }
            mAdapter.setFeed(mPosts.getPosts());
        }
        if (posts != null) {
            mLoadingView.setVisibility(View.GONE);
        }else {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overridable so a subclass can load a different feed with the same screen.
     */
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.NEWSFEED;
    }

    /**
     * Combined with the page source value, this forms the listener, fetch and resend key.
     */
    protected String getNotificationType() {
        return "NEWSFEED_POSTS_NOTIFICATION";
    }

    /**
     * The title falls back to the click URL. Video posts pause playback first, and song posts open
     * nothing but are still reported to analytics. The host activity is cast to PlayerBaseActivity
     * to start the web activity.
     */
    @Override
    public void onFeedItemClick(PostModel post, int position) {
        String title = post.getTitle();
        if (title == null){
            title = post.getClickURL();
        }
        //for song post we do nothing
        boolean openWebActivity = (post.getType() != PostModel.Type.SONG);
        boolean isVideo = (post.getType() == PostModel.Type.VIDEO);
        if (isVideo) {
            // pause the player before opening a video post
            PlaybackServiceHelper.pause(getActivity().getApplicationContext());
        }

        if (openWebActivity) {
            Intent intent = WebActivity.getWebActivityIntent(getActivity(), post.getClickURL(), title, false, false, isVideo);
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
        }
        AnalyticsHelper.reportOpenPostWithType(post.getType(), position);
    }
}
