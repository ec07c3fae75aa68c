package com.sollavo.v2.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.Picasso;

/**
 * Bar of the played show (or the live show, with its playing song) and a play-pause button driving the
 * PlaybackService. It follows the data store while attached; its PlayerBaseActivity refreshes it on playback changes.
 */
public class MiniPlayerView extends LinearLayout implements View.OnClickListener, DataStore.ModelsListener {

    private static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    private static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";

    private ImageView mIvImage;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private ImageButton mBtnPlayPause;
    private ProgressBar mProgress;
    private String mImageUrl;
    private boolean mContinuousPlay;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public MiniPlayerView(Context context) {
        this(context, null);
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_mini_player, this, true);
        mIvImage = (ImageView) findViewById(R.id.miniPlayerImage);
        mTvTitle = (TextView) findViewById(R.id.miniPlayerTitle);
        mTvSubtitle = (TextView) findViewById(R.id.miniPlayerSubtitle);
        mBtnPlayPause = (ImageButton) findViewById(R.id.miniPlayerPlayPause);
        mProgress = (ProgressBar) findViewById(R.id.miniPlayerProgress);
        mBtnPlayPause.setOnClickListener(this);
    }

    /** With continuous play, a show started here is played with the page's source, so the next one follows it. */
    public void setContinuousPlay(boolean continuousPlay) {
        mContinuousPlay = continuousPlay;
    }

    public void refresh() {
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        boolean isLive = playedShow == null || PlaybackDataStore.getInstance().isPlayedShowLive();
        ShowModel show = playedShow != null ? playedShow : SollavoDataStore.getInstance().getCurrentShow();
        if (show == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        SongModel song = null;
        PlayingSongsModel playingSongs = SollavoDataStore.getInstance().getPlayingSongs();
        if (isLive && playingSongs != null && playingSongs.getIsLive()) {
            song = playingSongs.getCurrentSong();
        }
        if (song != null) {
            mTvTitle.setText(song.getTitle());
            mTvSubtitle.setText(song.getArtist());
        } else {
            mTvTitle.setText(show.getName());
            mTvSubtitle.setText(SollavoDataStore.getInstance().getCurrentStationName());
        }
        String imageUrl = (song != null && !TextUtils.isEmpty(song.getImageUrl())) ? song.getImageUrl() : show.getImageUrl();
        if (!TextUtils.equals(imageUrl, mImageUrl)) {
            mImageUrl = imageUrl;
            Picasso.with(getContext())
                    .load(TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                    .placeholder(R.drawable.album_cover_placeholder)
                    .error(R.drawable.album_cover_placeholder)
                    .into(mIvImage);
        }

        boolean isActive = PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
        mBtnPlayPause.setImageResource(isActive ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        mProgress.setVisibility(PlaybackServiceHelper.isBuffering() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        if (PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering()) {
            PlaybackServiceHelper.pause(context);
        } else if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED
                && !PlaybackService.ACTION_PLAY.equals(PlaybackServiceHelper.getLastAction())) {
            // the helper resumes only its own pause; one made elsewhere (the notification) is played again
            PlaybackServiceHelper.resume(context);
        } else {
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (playedShow == null || PlaybackDataStore.getInstance().isPlayedShowLive()) {
                PlaybackServiceHelper.playLive(context);
            } else {
                PlaybackServiceHelper.play(context, playedShow, mContinuousPlay ? getPageSource() : null);
            }
        }
        refresh();
    }

    private String getPageSource() {
        return getContext() instanceof Activity ? ((Activity) getContext()).getIntent().getStringExtra("source") : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SollavoDataStore.getInstance().registerListener(this, CURRENT_SHOW_NOTIFICATION);
        SollavoDataStore.getInstance().registerListener(this, PLAYING_SONGS_NOTIFICATION);
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        SollavoDataStore.getInstance().unregisterListener(this, CURRENT_SHOW_NOTIFICATION);
        SollavoDataStore.getInstance().unregisterListener(this, PLAYING_SONGS_NOTIFICATION);
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
        removeCallbacks(mRefreshRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        post(mRefreshRunnable);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
    }
}
