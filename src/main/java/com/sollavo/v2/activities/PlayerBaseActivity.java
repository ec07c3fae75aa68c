/*
 * Base for screens that show what is playing. Between onStart and onStop it listens to the data
 * store for the current show, the playing songs and the client features. Between onResume and
 * onPause it receives playback-state broadcasts from PlaybackService. Both sources merge the
 * played show, the live show and the playing songs into one call of the abstract refreshPage(show,
 * song, isLive), and they also refresh the mini player. The class also runs the error container,
 * starts content screens with a possible interstitial, and answers the Lorrino actions.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.LorrinoManager;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

public abstract class PlayerBaseActivity extends TrackableActivity implements DataStore.ModelsListener,
        LorrinoManager.OnLorrinoActionsListener {

    protected static final String INTENT_SOURCE_KEY = "source";

    /**
     * The station's current show as last reported by the data store. Nothing is loaded from the
     * store before the first onResume.
     */
    protected ShowModel mLiveShow;
    protected PlayingSongsModel mPlayingSongs;
    protected LorrinoManager manager;
    /**
     * True only between onResume and onPause.
     */
    private boolean mInResumedState;

    /**
     * A preroll broadcast opens the preroll image screen and nothing else. Any other broadcast
     * passes its playback state to the subclass, then refreshes the mini player and the page.
     */
    private final BroadcastReceiver mPlaybackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false)) {
                // A preroll's image ad is shown while its audio plays (once: the broadcast comes again when it starts)
                if (intent.getStringExtra(PlaybackService.PREROLL_IMAGE_URL_KEY) != null) {
                    Intent prerollIntent = new Intent(PlayerBaseActivity.this, PrerollImageActivity.class);
                    prerollIntent.putExtras(intent);
                    // SINGLE_TOP keeps a second broadcast from stacking a second copy of the
                    // preroll image screen.
                    prerollIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(prerollIntent);
                }
            } else {
                onPlaybackStateChanged((PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
                refreshMiniPlayer();
                refreshPage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the context and the listener for the Lorrino actions. The manager
        // is freed in onDestroy.
        manager = LorrinoManager.getInstance(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, with the same three notification
        // names. Updates sent while the screen is stopped are not received, which is why onResume
        // reads the store again.
        SollavoDataStore.getInstance().registerListener(this, "CURRENT_SHOW_NOTIFICATION");
        SollavoDataStore.getInstance().registerListener(this, "PLAYING_SONGS_NOTIFICATION");
        SollavoDataStore.getInstance().registerListener(this, "CLIENT_FEATURES_NOTIFICATION");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInResumedState = true;
        // The receiver is registered here and unregistered in onPause. The two calls must stay
        // paired, because Android throws when a receiver that is not registered is unregistered.
        registerReceiver(mPlaybackStateReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        // Reads the store's current values, because notifications sent while the screen was paused
        // or stopped were missed.
        mPlayingSongs = SollavoDataStore.getInstance().getPlayingSongs();
        onNewCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
        refreshMiniPlayer();
    }

    @Override
    protected void onPause() {
        mInResumedState = false;
        unregisterReceiver(mPlaybackStateReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        SollavoDataStore.getInstance().unregisterListener(this, "CURRENT_SHOW_NOTIFICATION");
        SollavoDataStore.getInstance().unregisterListener(this, "PLAYING_SONGS_NOTIFICATION");
        SollavoDataStore.getInstance().unregisterListener(this, "CLIENT_FEATURES_NOTIFICATION");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (manager != null) {
            manager.freeManager();
        }
        super.onDestroy();
    }

    protected abstract void refreshPage(ShowModel show, SongModel song, boolean isLive);

    protected abstract void notifiedModelFetched(String notificationName, Object model);

    protected abstract void notifiedModelFetchFailed(String notificationName, Throwable error);

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState);

    protected abstract void retryMainModelRequest();

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Only the playing songs and the current show trigger a page refresh here. Every
        // notification, including the client features, is then passed to the subclass.
        if (notificationName.equals("PLAYING_SONGS_NOTIFICATION")) {
            mPlayingSongs = (PlayingSongsModel) model;
            refreshPage();
        } else if (notificationName.equals("CURRENT_SHOW_NOTIFICATION")) {
            onNewCurrentShow((ShowModel) model);
            refreshPage();
        }
        notifiedModelFetched(notificationName, model);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        notifiedModelFetchFailed(notificationName, error);
    }

    protected void onNewCurrentShow(ShowModel show) {
        mLiveShow = show;
    }

    // The played show (or the live one) with the playing song, as the pages show them
    private void refreshPage() {
        // The show being played wins over the live show, and when nothing is playing the live show
        // is shown.
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        if (playedShow == null) {
            playedShow = mLiveShow;
        }
        // For example, a played podcast that is not mLiveShow gives false. The live show being
        // played gives its own isLive flag.
        boolean isLive = playedShow != null && playedShow.equals(mLiveShow) && playedShow.isLive();
        SongModel currentSong = null;
        if (mPlayingSongs != null) {
            currentSong = mPlayingSongs.getCurrentSong();
            // When the playing songs are known, they must also say live. With no playing songs,
            // currentSong stays null and only the show decides.
            isLive &= mPlayingSongs.getIsLive();
        }
        refreshPage(playedShow, currentSong, isLive);
    }

    public boolean isInResumedState() {
        return mInResumedState;
    }

    protected String getPageSourceValue() {
        String source = getIntent().getStringExtra(INTENT_SOURCE_KEY);
        // A screen started without a source extra reads "null", the same text String.valueOf gives
        // for a page's null source.
        return source != null ? source : "null";
    }

    protected void hideErrorContainer() {
        View errorContainer = findViewById(R.id.errorContainer);
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
        }
    }

    protected void showErrorMessage(String errorMessage) {
        // The message may be a "::" resource key, which LocaleUtils turns into the localized text.
        errorMessage = LocaleUtils.getInstance().getString(errorMessage);
        View loadingIndicator = findViewById(R.id.loadingProgressBar);
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        View errorContainer = findViewById(R.id.errorContainer);
        // A layout with an error container must also hold errorContainerProgress, and
        // errorContainerMessage when a message is given, because those views are used here without
        // a null check.
        if (errorContainer != null) {
            View errorButton = findViewById(R.id.errorContainerRetryButton);
            if (errorButton != null) {
                errorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled while the retry runs, so repeated taps do not
                        // send more requests. The next showErrorMessage enables it again.
                        v.setEnabled(false);
                        retryMainModelRequest();
                        findViewById(R.id.errorContainerProgress).setVisibility(View.VISIBLE);
                    }
                });
                errorButton.setEnabled(true);
            }
            if (errorMessage != null) {
                ((TextView) findViewById(R.id.errorContainerMessage)).setText(errorMessage);
            }
            // The progress is hidden each time an error is shown, so a failed retry ends with the
            // button and message only.
            findViewById(R.id.errorContainerProgress).setVisibility(View.INVISIBLE);
            errorContainer.setVisibility(View.VISIBLE);
        }
    }

    public MiniPlayerView getMiniPlayerView() {
        return (MiniPlayerView) findViewById(R.id.miniPlayerView);
    }

    public void refreshMiniPlayer() {
        MiniPlayerView miniPlayer = getMiniPlayerView();
        if (miniPlayer != null) {
            miniPlayer.refresh();
        }
    }

    // Plays the station live
    public void playNow() {
        PlaybackServiceHelper.playLive(this);
        refreshMiniPlayer();
    }

    // Opens a show's raw (SoundCloud) link in the web page
    public void openSCLink(String url) {
        // Opens as a content screen, with no options and no finish or clear-top, so it counts
        // toward an interstitial.
        startActivity(WebActivity.getWebActivityIntent(this, url, null, false, false, false), null, true, false, false);
    }

    // Opens a content screen; an interstitial ad may come with it (not with an ad screen)
    public void startActivity(Intent intent, Bundle options, boolean showInterstitial, boolean finishThis, boolean clearTop) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The intent is started with the given options before any interstitial is considered.
        startActivity(intent, options);
        if (showInterstitial) {
            // Every third such call can bring an interstitial, only while nothing is playing and
            // at most once per ad interval, as AdsManager counts it.
            AdsManager.getInstance(this).showInterstitialIfNeeded(3, PlaybackServiceHelper.isPlaying());
        }
        if (finishThis) {
            finish();
        }
    }

    // Lorrino app-trigger actions

    @Override
    public void onContinuePlay() {
        playNow();
    }

    @Override
    public void onContinueStop() {
        // Stops playback and refreshes the mini player, so it shows the stopped state.
        PlaybackServiceHelper.stop(this);
        refreshMiniPlayer();
    }

    @Override
    public void onContinueSwitching() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        PageModel playlistPage = features != null ? features.getPageModel(PageModel.Type.PLAYLIST) : null;
        if (playlistPage != null) {
            // Opens the client features' playlist page the way the drawer opens it. With no
            // features or no playlist page, the action does nothing.
            startActivity(DrawerBaseActivity.getPageIntent(this, playlistPage));
        }
    }
}
