/*
 * Shows video posts from the SollavoDataStore singleton in a swipe-to-refresh list hosted by a
 * one-page ViewPager. onResume registers for a notification key built from the notification type
 * plus the page source, then loads the posts the store already holds; the fetched and fetch-failed
 * callbacks replace the list or show an error when nothing is loaded. MyPagerAdapter owns the page
 * views and passes reloads, search queries and refresh state to each list adapter through
 * Updatable. TimedVideosListAdapter reads the fragment's shared _videos field and keeps its own
 * filtered list for display. Tapping a cell stops playback and opens an embedded YouTube player or
 * a web page.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.EmbeddedVideoActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.view.VideoCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class VideosFragment extends BaseFragment {


    /**
     * Last model accepted by setVideos; it is null until the first non-null model arrives.
     * TimedVideosListAdapter reads this field directly on every reload and search, so it is the
     * single source the list is rebuilt from.
     */
    private PostsModel _videos;


    /**
     * Set in setupCreatedView; setVideos and both fetch callbacks use it without a null check, so
     * they rely on the view being set up first, while doSearch does check it.
     */
    protected MyPagerAdapter mPagerAdapter;
    private View mProgressBar;
    SearchView searchView;

    // Matches the leading run of characters that are neither Latin [a-zA-Z] nor Hebrew letters.
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";


    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter inflates and stores its page views in its own constructor, so the pages
        // already exist when the pager asks for them.
        mPagerAdapter = new MyPagerAdapter(pager);
        pager.setAdapter(mPagerAdapter);

        mProgressBar = view.findViewById(R.id.loadingProgressBar);
    }

    @Override
    public void onResume() {
        Logger.logD("V onResume");
        super.onResume();
        // The same key (notification type + page source) is used to register, unregister, resend
        // and match incoming notifications, so overriding getNotificationType changes all four
        // together.
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue());
        // The store may return null here; setVideos ignores null, so the progress bar stays until
        // a notification delivers data. onRefresh makes the same call with true instead of false.
        setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public void onPause() {
        Logger.logD("V onPause");
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue());
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.VIDEOS;
    }

    /**
     * Hook for subclasses that reuse this screen with another notification key and, through
     * getContentType, another post type.
     */
    protected String getNotificationType() {
        return "VIDEO_POSTS_NOTIFICATION";
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.VIDEOS;
    }


    @Override
    public void onStop() {
        Logger.logD("V onStop");
        AnalyticsHelper.reportClosePost();
        super.onStop();
    }



    @Override
    public void searchProcessing(String update) {
        // Only the visible fragment filters; a hidden one ignores the query, and setVideos
        // reapplies the search view's current text when new data arrives.
        if (isActuallyVisible){
            doSearch(update);
        }
      };

    protected void doSearch(String update) {
        if (mPagerAdapter != null)
            mPagerAdapter.showSearch(update);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searching_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void notifiedModelFetched(String notification, Object model) {
        Logger.logD("V modelFetched");
        // Notifications for other keys are ignored entirely, including the refresh indicator.
        if ((getNotificationType() + getPageSourceValue()).equals(notification)) {
            setVideos((PostsModel) model);
            mPagerAdapter.setRefreshing(false);
            // The error appears only when the new model leaves nothing to show. The message stays
            // empty when the fragment is detached, because reading resources needs an attached
            // host.
            if ((_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0)) {
                String errorString="";
                if(isAdded()){
                   errorString=getResources().getString(R.string.generic_content_error_message);

                }

                showErrorMessage(errorString);
            }
        }
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {

    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        this.searchView=searchView;
    }

    @Override
    public void notifiedModelFetchFailed(String notification, Throwable error) {

        Logger.logD("V modelFetchFailed");
        // Unlike the success path, this does not check the notification key: any failure stops the
        // spinner, and a failed refresh keeps an already loaded list instead of replacing it with
        // the error.
        mPagerAdapter.setRefreshing(false);
        if ((_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0)) {

            String errorString="";
            if(isAdded()){
                errorString=getActivity().getResources().getString(R.string.connection_error_message);
            }
            showErrorMessage(errorString);
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // Re-requests under the same key, so the answer comes back through the same listener
        // callbacks.
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String errorText) {
        super.showErrorMessage(errorText);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
    }


    protected void onPostClicked(PostModel postModel, View view) {
        // Playback is stopped before either video screen opens.
        PlaybackServiceHelper.stop(getActivity().getApplicationContext());

        Intent nextIntent;


        // Both branches open the post's click URL, in the embedded player when the YouTube app is
        // present and otherwise in WebActivity; the cast requires the host to be a
        // PlayerBaseActivity.
        if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
            nextIntent = EmbeddedVideoActivity.getEmbeddedActivityIntent(getActivity(), postModel.getClickURL(), postModel.getTitle(), postModel.getSummary(), false, false, false);
            ((PlayerBaseActivity) getActivity()).startActivity(nextIntent, null, true, false, false);

        } else {
            nextIntent = WebActivity.getWebActivityIntent(getActivity(), postModel.getClickURL(), null, false, false, false);
            ((PlayerBaseActivity) getActivity()).startActivity(nextIntent, null, true, false, false);
        }
    }


    private void setVideos(PostsModel videos) {
        Logger.logD("V SetVideos");
        // Newness is decided by equals. A new model with a non-null post list makes the adapters
        // reload, reapplies any query typed in the host's search view, and hides the error and
        // progress views.
        if (videos != null && !videos.equals(_videos)) {
            // totally new videos
            _videos = videos;
            if (_videos.getPosts() != null) {
                mPagerAdapter.update();
                if (isAdded() && getActivity() instanceof TabsBaseActivity) {
                    searchView = ((TabsBaseActivity) getActivity()).getSearchViewForFragments();
                    if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                        mPagerAdapter.showSearch(searchView.getQuery().toString());
                    }
                }
                hideErrorContainer();
                mProgressBar.setVisibility(View.GONE);
            }
        }
        // This branch also runs right after the first one, since _videos now equals videos. So any
        // non-null model hides the progress bar, even one with null posts that left the list
        // unchanged.
        if (videos != null && videos.equals(_videos)) {
            // same videos
            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
        }
    }


    protected float getImageRatio() {
        return 1.42f;
    }




    /**
     * Contract through which MyPagerAdapter pushes data reloads and search text into each page's
     * list adapter.
     */
    protected interface Updatable{
        void onUpdated();
        void onSearchShow(String show);
    }

    private class MyPagerAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {



        /**
         * Sized for exactly one page; the constructor fills index 0, and getCount reports this
         * length.
         */
        final Item[] items = new Item[1];

        public MyPagerAdapter(ViewPager viewPager) {
            Context ctx=viewPager.getContext();

            // The title resource is resolved first and then passed through LocaleUtils.
            String title = LocaleUtils.getInstance().getString(getString(R.string.videos_timed_sort));

            addList(viewPager, 0, title, new TimedVideosListAdapter(ctx));
        }

        /**
         * Builds one page: a RecyclerView with a vertical layout, and a SwipeRefreshLayout whose
         * refresh callback is this adapter. The SwipeRefreshLayout is stored as the page view, and
         * the adapter must implement Updatable for the cast.
         */
        private void addList(ViewPager container, int position, String title, RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> adapter) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.video_list, container, false);
            RecyclerView rv = (RecyclerView) view.findViewById(R.id.listView);

                rv.setLayoutManager(new LinearLayoutManager(container.getContext()));

            rv.setAdapter(adapter);

            view.findViewById(R.id.emptyView);
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
            swipeRefreshLayout.setOnRefreshListener(this);
            items[position] = new Item(swipeRefreshLayout, (Updatable) adapter, title);
        }



        public void update() {
            for(Item item: items) {
                item.adapter.onUpdated();
            }
        }

        void showSearch(String update){
            for(Item item: items) {
                item.adapter.onSearchShow(update);
            }
        }

        void setRefreshing(boolean state) {
            for(Item item: items) {
                item.view.setRefreshing(state);
            }
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page views are built once and reused; destroyItem only detaches them, so list
            // contents survive paging away and back.
            View item = items[position].view;
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items[position].title;
        }

        @Override
        public void onRefresh() {
            // Without client features there is no page source, so the spinner is stopped at once.
            // Otherwise a reload is requested with true, and the result reaches the fetched or
            // fetch-failed callback, which stops the spinner.
            if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
                SollavoDataStore.getInstance().getPosts(getContentType(), pageModel.getSource(), true);
            } else
                setRefreshing(false);
        }



        private class Item {
            SwipeRefreshLayout view;
            Updatable adapter;
            CharSequence title;

            public Item(SwipeRefreshLayout view, Updatable adapter, CharSequence title) {
                this.view = view;
                this.adapter = adapter;
                this.title = title;
            }
        }
    }



    private class TimedVideosListAdapter extends RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> implements Updatable {


        /**
         * The list shown on screen: either the full post list of _videos or a filtered copy from
         * onSearchShow. It is null until the first update, when getItemCount returns 0.
         */
        private ArrayList<PostModel> _sortedVideos;
        private Context _context;

        public TimedVideosListAdapter(Context context) {
            _context = context;
        }


        @Override
        public TimedVideosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row is a new VideoCellView; onBind casts the item view back to that type.
            return new TimedVideosHolder(getView());
        }

        @Override
        public void onBindViewHolder(TimedVideosHolder holder, int position) {
            holder.onBind(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return _sortedVideos !=null?_sortedVideos.size():0;
        }


        public View getView(){

            VideoCellView videoCellView=new VideoCellView(_context);

            return videoCellView;
        }



        /**
         * A null model keeps the previous list. A non-null one takes the model's list reference
         * directly.
         */
        void setVideos(PostsModel videos) {
            if (videos !=null)
                _sortedVideos = videos.getPosts();

        }



        @Override
        public void onUpdated() {
            // A reload shows the full list and drops any filter; the fragment's setVideos
            // reapplies the current query afterwards.
            setVideos(_videos);
            notifyDataSetChanged();
        }

        @Override
        public void onSearchShow(String update) {
            Logger.logD("V adapter onSearchShow");
                if(_videos!=null) {
                    ArrayList<PostModel> sortedVideos = _videos.getPosts();
                    if (sortedVideos != null) {
                        ArrayList<PostModel> updateLst = new ArrayList<>();
                        // Strips the leading run of non-letter characters from each title, then
                        // does a case-insensitive substring match. For example, "12. Morning Show"
                        // becomes "Morning Show", so the query "show" matches it. An empty query
                        // restores the full list.
                        if (!TextUtils.isEmpty(update)) {
                            for (int i = 0; i < sortedVideos.size(); i++) {
                                PostModel item = sortedVideos.get(i);
                                String title = item.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                                try {
                                    if (title.length() >= update.length() && title.toLowerCase().contains(update.toLowerCase())) {
                                        updateLst.add(item);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            updateLst = sortedVideos;
                        }
                        _sortedVideos = updateLst;
                        notifyDataSetChanged();
                    }
                }
        }


        public class TimedVideosHolder extends RecyclerView.ViewHolder  {

            int position;
            View itemView;

            public TimedVideosHolder(View itemView) {
                super(itemView);
                this.itemView=itemView;


                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative while the adapter has a pending update,
                        // so the position stored at bind time is used instead. The index points
                        // into the displayed, possibly filtered, list, and that is the index sent
                        // to analytics.
                        int index = getAdapterPosition();
                        if (index < 0) {
                            index = position;
                        }

                        // Guards taps that arrive after a search has emptied the list.
                        if (_sortedVideos.size() > 0) {
                            final PostModel postModel = _sortedVideos.get(index);
                            AnalyticsHelper.reportOpenPostWithType(postModel.getType(), index);
                            onPostClicked(postModel,v);
                        }

                    }
                });
            }



            public void onBind(int position) {

                final PostModel postModel = _sortedVideos.get(position);
                // Kept as the click listener's fallback index.
                this.position = position;

                VideoCellView videoCellView= (VideoCellView) this.itemView;
                videoCellView.configure(postModel);
            }
        }

    }



}
