/*
 * Common base for the app's content fragments: it keeps the view a subclass builds, tracks whether
 * the fragment is the page currently shown, caches the playing songs and current show from the
 * shared data store, and shows an error panel with a retry button. Subclasses build the view in
 * onViewCreate and fill it in setupCreatedView, in that order, through the two framework view
 * callbacks. As a DataStore.ModelsListener it updates its cached models for two notification names
 * and then forwards every fetch result or failure to the subclass's notified methods.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.bralevio.v2.rc.R;

public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {
    public static final String ENABLE_BANNERS_KEY = "KissBaseActivity.Enable_Banners_Key";
    protected static final String INTENT_TITLE_KEY = "title";
    protected static final String INTENT_SOURCE_KEY = "source";
    /**
     * Bundle key under which isActuallyVisible is saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    protected static final String IS_VISIBLE_KEY = "is_fragment_visible_now";
    protected static final String AUTOPLAY = "com.sollavo.KissBaseActivity.AUTOPLAY";
    protected static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Follows setMenuVisibility, which fragment pagers use to mark the page shown; false until
     * first set or restored.
     */
    protected boolean isActuallyVisible = false;
    protected boolean shouldRefresh = true;
    protected int position;
    protected boolean useDefault;
    /**
     * Set in onCreateView and used by the error panel helpers, which therefore must not be called
     * before the view is created.
     */
    protected View currentPage;
    protected PageModel baseModel;
    protected PlayingSongsModel mPlayingSongs;
    protected ShowModel mLiveShow;
    private String toolbarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The subclass builds the view here; the framework then passes it to onViewCreated, which
        // hands it to setupCreatedView.
        View fragmentView = onViewCreate(inflater, container, savedInstanceState);
        currentPage = fragmentView;

        // A restored value overrides anything setMenuVisibility may have set before the view was
        // created.
        if (savedInstanceState != null) {
            isActuallyVisible = savedInstanceState.getBoolean(IS_VISIBLE_KEY);
        }
        return currentPage;
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }

    public View getCreatedView() {
        return currentPage;
    }

    public void setTabPosition(int position) {
        this.position = position;
    }

    public int getTabPosition() {
        return this.position;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        setupCreatedView(view, savedInstanceState);
    }

    public void setBaseModel(PageModel baseModel) {
        this.baseModel = baseModel;
    }

    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    public String getToolbarTitle() {
        return this.toolbarTitle;
    }

    public abstract PageModel.Type getDrawerItemType();

    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void setupCreatedView(View view, Bundle savedInstanceState);

    public abstract void setParentSearchView(SearchView searchView);

    public abstract void searchProcessing(String query);

    public abstract void refreshPage(ShowModel showModel, SongModel songModel, boolean isLive);

    public boolean isActuallyVisible() {
        return isActuallyVisible;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isActuallyVisible = menuVisible;
        Log.e(TAG, this + " actually visible " + isActuallyVisible);
    }

    protected void hideErrorContainer() {
        View errorContainer = currentPage.findViewById(R.id.errorContainer);
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
        }
    }

    abstract protected void retryMainModelRequest();

    @Override
    public void onStart() {
        super.onStart();
        // Each start opens an analytics session and tells the application an activity started,
        // then refreshes the cached playing songs and passes the current show through
        // onNewCurrentShow so subclass overrides see it too.
        AnalyticsHelper.onStartSession(getActivity());
        ((SollavoApplication) getActivity().getApplication()).activityStarted();
        mPlayingSongs = SollavoDataStore.getInstance().getPlayingSongs();
        onNewCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_VISIBLE_KEY, isActuallyVisible);
        super.onSaveInstanceState(outState);
    }

    protected void showErrorMessage(String errorMessage) {
        // The incoming text is passed through LocaleUtils.getString, and that result is what gets
        // shown.
        errorMessage = LocaleUtils.getInstance().getString(errorMessage);
        View loadingIndicator = currentPage.findViewById(R.id.loadingProgressBar);
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        View errorContainer = currentPage.findViewById(R.id.errorContainer);
        // Without an error container only the loading bar changes. With one, the layout must also
        // hold errorContainerProgress, and errorContainerMessage when a message is given, since
        // those lookups are not null-checked.
        if (errorContainer != null) {
            View errorButton = currentPage.findViewById(R.id.errorContainerRetryButton);
            if (errorButton != null) {
                errorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the button blocks repeat retries until showErrorMessage runs
                        // again and re-enables it; the spinner shown below stays until then or
                        // until hideErrorContainer hides the panel.
                        v.setEnabled(false);
                        retryMainModelRequest();
                        View errorProgress = currentPage.findViewById(R.id.errorContainerProgress);
                        errorProgress.setVisibility(View.VISIBLE);
                    }
                });
                errorButton.setEnabled(true);
            }
            if (errorMessage != null) {
                TextView errorMessageTextView = (TextView) currentPage.findViewById(R.id.errorContainerMessage);
                errorMessageTextView.setText(errorMessage);
            }
            View errorProgress = currentPage.findViewById(R.id.errorContainerProgress);
            errorProgress.setVisibility(View.INVISIBLE);
            errorContainer.setVisibility(View.VISIBLE);
        }
    }

    protected String getPageSourceValue() {
        // Falls back to the text "null", not a null reference: with baseModel null or no source,
        // the result is the four-letter string.
        String source = "null";
        if (baseModel != null && baseModel.getSource() != null) {
            source = baseModel.getSource();
        }
        return source;
    }

    /**
     * Protected and non-final so subclasses can react; both onStart and the
     * CURRENT_SHOW_NOTIFICATION branch route through it.
     */
    protected void onNewCurrentShow(ShowModel show) {
        Log.e("TEST_ACTIONS", "BaseFragment.onNewCurrentShow(): The show is " + show);
        mLiveShow = show;
    }

    @Override
    public void onModelFetched(String notificationName, Object data) {
        // notificationName must be non-null or equals throws. The cached model is updated before
        // the subclass is notified, so notifiedModelFetched already sees the new value; any other
        // name only reaches the subclass.
        if (notificationName.equals("PLAYING_SONGS_NOTIFICATION")) {
            mPlayingSongs = (PlayingSongsModel) data;
        } else if (notificationName.equals("CURRENT_SHOW_NOTIFICATION")) {
            onNewCurrentShow((ShowModel) data);
        }
        notifiedModelFetched(notificationName, data);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable th) {
        // Failures are forwarded without touching the cached models.
        notifiedModelFetchFailed(notificationName, th);
    }

    public abstract void notifiedModelFetched(String notificationName, Object data);

    public abstract void notifiedModelFetchFailed(String notificationName, Throwable th);

}
