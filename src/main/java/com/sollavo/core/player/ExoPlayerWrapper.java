/*
 * Adapts an ExoPlayer instance to the PlayerWrapper state machine for playing one audio stream
 * URL. prepareAsync chooses a path by URL extension: for an ".m3u8" path it fetches the HLS
 * playlist once and onSingleManifest finishes building the renderer, while any other path gets an
 * extractor-based renderer straight away. ExoPlayer listener callbacks and the error callbacks
 * move _currentState, and the public control methods act only in the states they list. A
 * handler-driven runnable ticks every second, counts ticks spent buffering and rebuilds the player
 * after ten, unless an error or lost internet has paused that count.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.util.EnumSet;

public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.Listener, ManifestFetcher.ManifestCallback<HlsPlaylist> {

    public static final String PLAYBACK_ACTION = "playbackAction";

    private ExoPlayer _player;

    private String _streamUrl;

    private MediaCodecAudioTrackRenderer _audioTrackRenderer;

    private float _currentVolume;

    /**
     * 64 * 1024 = 65,536 bytes per allocator segment; with BUFFER_SEGMENT_COUNT it gives the HLS
     * sample buffer of 256 * 65,536 = 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;


    private String userAgent;

    private ManifestFetcher<HlsPlaylist> playlistFetcher;


    private boolean lostConnectionHasBeenShowed = false;
    private int bufferingSecsCount = 0;
    /**
     * Set by both error callbacks and cleared only when playback reaches READY with playWhenReady;
     * while true the buffering watchdog does not count.
     */
    private boolean isError = false;

    /**
     * Written only through setInternetLost; it pauses the watchdog and makes buffering be reported
     * as PREPARING.
     */
    private boolean internetLost = false;

    public ExoPlayerWrapper(Context context) {
        super(context);
        // Field initializers run before the constructor body, so handler is already created here;
        // this post starts the one-second watchdog loop, which re-posts itself for as long as it
        // runs.
        handler.postDelayed(bufferingListener, 1000);
    }

    @Override
    public void setDataSource(String path) {
        // The URL can change only from IDLE (after construction or reset); in any other state the
        // call is logged and ignored.
        if (_currentState == State.IDLE) {
            _streamUrl = path;
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        if (_streamUrl == null) {
            Logger.logE("ExoPlayer: stream url cannot be null");
        } else {
            // One renderer, with ExoPlayer's minimum buffer of 4000 ms and minimum rebuffer of
            // 1000 ms.
            _player = ExoPlayer.Factory.newInstance(1,4000, 1000);
            _currentVolume = 1.0f;
            lostConnectionHasBeenShowed = false;
            userAgent = Util.getUserAgent(_context, "ExoPlayerWrapper");
            String path = Uri.parse(_streamUrl).getPath();
            // Takes the text after the last dot of the URI path, e.g. "/live/stream.m3u8" gives
            // "m3u8"; a path with no dot makes lastIndexOf return -1, so the whole path is
            // compared and the extractor branch is taken.
            String ext = path.substring(path.lastIndexOf(".")+1);
            if (ext.equals("m3u8")) {
                HlsPlaylistParser parser = new HlsPlaylistParser();
                playlistFetcher = new ManifestFetcher<HlsPlaylist>(_streamUrl, new DefaultUriDataSource(_context, userAgent), parser);
                Handler mainHandler = new Handler();
                // The player is created but not prepared here; preparation continues in
                // onSingleManifest or onSingleManifestError once the playlist load ends on this
                // handler's looper.
                playlistFetcher.singleLoad(mainHandler.getLooper(), this);
                setState(State.PREPARING);
            } else {

                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                DataSource dataSource = new DefaultUriDataSource(_context, null, userAgent, true);
                Uri mediaUri = Uri.parse(_streamUrl);
                // The extractor source may buffer up to 16 * 1024 * 1024 = 16,777,216 bytes.
                ExtractorSampleSource sampleSource = new ExtractorSampleSource(mediaUri, dataSource, allocator, 1024 * 1024 * 16);
                _audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
                _player.addListener(this);
                _player.prepare(_audioTrackRenderer);
                _player.setPlayWhenReady(true);
                setState(State.PREPARING);
            }
        }
    }

    /**
     * Builds a fresh extractor renderer for the current _streamUrl and stores it in
     * _audioTrackRenderer, so setVolume keeps addressing the renderer in use.
     */
    private MediaCodecAudioTrackRenderer getAudioTrackRenderer() {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        String userAgent = Util.getUserAgent(_context, "ExoPlayerWrapper");
        DataSource dataSource = new DefaultUriDataSource(_context, null, userAgent);
        Uri mediaUri = Uri.parse(_streamUrl);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(mediaUri, dataSource, allocator, 1024 * 1024 * 16);
        _audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        return _audioTrackRenderer;
    }

    @Override
    public void changePlayedUrl(String newUrl){
        _streamUrl = newUrl;
        // An HLS URL needs the playlist fetched again, so the player is released (setting _player
        // to null) and the else branch rebuilds everything through prepareAsync; other URLs reuse
        // the existing player with a new renderer.
        if (Uri.parse(_streamUrl).getPath().endsWith(".m3u8")) {
            release();
        }
        if(_player != null) {
            _player.stop();
            _player.seekTo(0);
            _player.prepare(getAudioTrackRenderer());
            _player.setPlayWhenReady(true);
        } else {
            this.prepareAsync();
        }
    }

    // Restarts the stream once it has been buffering for 10 seconds in a row
    Runnable bufferingListener = new Runnable (){
        @Override
        public void run() {
            // The count grows once per tick that finds the player buffering; it returns to zero on
            // reaching ten, on READY with playWhenReady, on onPlayWhenReadyCommitted, or on any
            // tick while an error or lost internet is flagged.
            if(!isError && !internetLost) {
                if(_player != null && _player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
                    bufferingSecsCount++;
                }
                if(bufferingSecsCount >= 10) {
                    // stop must run before release, because stop dereferences _player and release
                    // sets it to null; prepareAsync then builds a new player for the same URL.
                    stop();
                    release();
                    prepareAsync();
                    bufferingSecsCount = 0;
                }
            } else {
                bufferingSecsCount = 0;
            }
            handler.postDelayed(bufferingListener, 1000);
        }
    };

    private Handler handler = new Handler();

    @Override
    public boolean isPlaying() {
        // Reports playing only when the player exists, no error state is set, ExoPlayer is READY
        // and playWhenReady is on, so buffering or a pending start counts as not playing.
        return _player != null && _currentState != State.ERROR && _player.getPlaybackState() == ExoPlayer.STATE_READY && _player.getPlayWhenReady();
    }

    @Override
    public void seekTo(int position) {
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(position);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return true;
    }

    @Override
    public void pause() {
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            // The state becomes STARTED at once; onPlayerStateChanged sets STARTED again when
            // ExoPlayer actually reaches READY.
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    @Override
    public void forcedStop() {
        // Unlike stop, no state is checked, so this works from any state, including ERROR.
        if(_player != null) {
            _player.stop();
        }
        setState(State.STOPPED);
    }

    @Override
    public void setInternetLost(boolean isItLost) {
        this.internetLost = isItLost;
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);
        // PREPARING is included so a preparation still in progress can be stopped; the player is
        // also rewound to position 0.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            _player.stop();
            _player.seekTo(0);
            setState(State.STOPPED);
        }
    }

    @Override
    public void reset() {
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            // Releasing sets _player to null, and IDLE lets setDataSource accept a new URL.
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (_player != null) {
            // The listener is removed first, so state changes raised while the old player shuts
            // down no longer reach this wrapper.
            _player.removeListener(this);
            final ExoPlayer playerToRelease = _player;
            // The old player is released on a separate thread so the caller does not wait for it,
            // while _player is cleared at once so later calls see no player.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playerToRelease.release();
                    Logger.logE("ERROR: ExoPlayer. 'release' ");
                }
            }).start();
            _player = null;
        }
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        // Seek errors are caught and logged rather than thrown to the caller.
        if (_player != null && EnumSet.of(State.PREPARED,
                State.STARTED,
                State.STOPPED,
                State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(position);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }

        }
    }

    @Override
    public int getPosition() {
        if (_player != null && EnumSet.of(State.PREPARED,
                State.STARTED,
                State.STOPPED,
                State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int dur = getDuration();

            // If we are in playback complete state, we expect to get the end of the item
            if (_currentState == State.PLAYBACK_COMPLETE && dur >= 0) {
                return dur;
            }

            try {
                return (int) _player.getCurrentPosition();
            }catch(Exception e){}
        }

        // Anywhere that this method failed, we have decided that it doesn't have a valid value
        return -1;
    }

    @Override
    public int getDuration() {
        if (_player != null && EnumSet.of(State.PREPARED,
                State.STARTED,
                State.STOPPED,
                State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                // Values from the player are cast from long to int; a missing player, a state not
                // listed or an exception gives -1.
                return (int) _player.getDuration();
            }catch(Exception e){}
        }

        return -1;
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        // The volume is delivered to the renderer as a player message, and the value is cached so
        // getVolume does not need to query the player.
        _player.sendMessage(_audioTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The three checks are independent, so one callback can trigger more than one of them.
        if(playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            Logger.logE("ERROR: onPlayerStateChanged() set state to " + "STARTED");
            setState(State.STARTED);
            bufferingSecsCount = 0;
            isError = false;
        }
        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE);
        }
        // Buffering while internet is flagged lost is reported as PREPARING, and the watchdog does
        // not count it.
        if(playbackState == ExoPlayer.STATE_BUFFERING & internetLost) {
            Log.e("ExoPlayerWrapper","onPlayerStateChanged() set state to " + "PREPARING");
            setState(State.PREPARING);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Logger.logD("ExoPlayer: play when ready commited");
        bufferingSecsCount = 0;
    }

    @Override
    public void onSingleManifest(HlsPlaylist hlsPlaylist) {
        // _player is null when the player was released before the playlist arrived; the manifest
        // is then dropped.
        if (_player == null) {
            Logger.logE("ERROR: Player is null. Exit from onSingleManifest");
        } else {
            Logger.logE("ERROR: ExoPlayerWrapper.onSingleManifest() call happened");

            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            int minBufferMs = 5000;
            int minRebufferMs = 20000;
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
            DataSource dataSource = new DefaultUriDataSource(_context, bandwidthMeter, userAgent);
            // The chunk source is given the 5000 ms minBufferMs and the 20000 ms minRebufferMs
            // defined above, with one bandwidth meter shared between it and the data source.
            HlsChunkSource chunkSource = new HlsChunkSource(true /* isMaster */, dataSource,
                    hlsPlaylist, DefaultHlsTrackSelector.newDefaultInstance(_context), bandwidthMeter,
                    timestampAdjusterProvider, minBufferMs, minRebufferMs);
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                    BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
            _audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
            _player.addListener(this);
            _player.prepare(_audioTrackRenderer);
            _player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // When the service's stop flag is set, playback is also stopped through the helper before
        // the state is changed.
        if(PlaybackService.getInstance().getShouldStopFlag()) {
            PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
        }
        // An error message containing "429" moves the wrapper to REDIRECT instead of ERROR.
        if (e.getMessage() != null && e.getMessage().contains("429")) {
            setState(State.REDIRECT);
        } else {
            setState(State.ERROR);
        }
        Logger.logE("ERROR: Exoplayer got an error " + e.getMessage());
        // Pauses the watchdog so a failed stream is not rebuilt every ten seconds; playback
        // reaching READY clears it.
        isError = true;
    }

    @Override
    public void onSingleManifestError(IOException e) {
        if (PlaybackService.getInstance().getShouldStopFlag()) {
            PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
        }
        if (e.getMessage() != null && e.getMessage().contains("429")) {
            setState(State.REDIRECT);
        } else {
            setState(State.ERROR);
        }
        Logger.logE("ERROR: Exoplayer got a SingleManifestError " + e.getMessage());
        isError = true;
    }
}
