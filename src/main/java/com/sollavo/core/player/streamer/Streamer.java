/*
 * Runs one streaming audio session at a time. start records the URL, marks the state STARTED,
 * reports CONNECTING to the listener, and posts a delayed play that submits a LauncherThread to a
 * single-thread executor. The volatile flags, circular buffers and AudioTrack held here are
 * package-private, for use across threads. Errors come back through onError, which stops the
 * session and reports ERROR, while onRedirectError reports REDIRECT. shutdown stops the session
 * and shuts down all three executors, so reset must recreate them before another start can launch.
 */
package com.sollavo.core.player.streamer;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoThreadFactory;
import com.sollavo.core.utils.Utils;
import com.bralevio.rc.lib.Native;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class Streamer {

    StreamerStateListener _stateListener;

    private StreamingConsts.StreamType _streamType;

    public void setStreamType(StreamingConsts.StreamType streamType) {
        _streamType = streamType;
    }

    int playMode;

    /**
     * Remembers the rate in currentSampleRate and returns it unchanged.
     */
    int samplerate(int rate) {
        currentSampleRate = rate;
        return rate;
    }

    private int currentSampleRate = 0;
    private int currentChannelConfig = 0;
    /**
     * Maps a channel count to an AudioTrack channel mask and remembers it in currentChannelConfig.
     * A count of 1 gives mono, and any other count (0, 2, 6) gives stereo unless playMode
     * overrides it.
     */
    int channelconfig(int chn) {
        int rv = AudioFormat.CHANNEL_OUT_STEREO;
        if (chn == 1) {
            rv = AudioFormat.CHANNEL_OUT_MONO;

            currentChannelConfig = rv;
        } else {
            // Play mode 101 forces mono output.
            if (playMode == 101) {
                rv = AudioFormat.CHANNEL_OUT_MONO;

                currentChannelConfig = rv; 
            } else {
                rv = AudioFormat.CHANNEL_OUT_STEREO;

                currentChannelConfig = rv; 
            }
        }

        return rv;
    }

    /**
     * Ignores the requested format and always answers 16-bit PCM.
     */
    int format(int aformat) {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public enum State {
        STOPPED, STARTED, BUFFERING
    }

    public enum UiState {
        STOPPED,
        CONNECTING,
        BUFFERING,
        PLAYING,
        PlaybackState,
        ERROR,
        REDIRECT,
    }

    public interface StreamerStateListener {
         void uiStateChanged(UiState uiState);
    }


    /**
     * Buffers are cached here per streamer, so they are reused across sessions rather than
     * reallocated.
     */
    StreamerBytesManager bytesManager = new StreamerBytesManager();

    /**
     * The state of the streamer.
     */
    private State state;

    /**
     * The time when the session has started.
     */
    private long sessionStartTime;

    /**
     * Set only when onOurError treats a failure as fatal.
     */
    private long lastFailureTime;

    /**
     * Non-null means didFail() is true. start clears it for each new session.
     */
    private String lastFailureInfo;

	/**
	 * Streaming url.
	 */
	String _url;

    private ExecutorService launcherThreadPool;
    ExecutorService incrementalPlayThreadPool;
    ExecutorService incrementalReadThreadPool;

    /**
     * Swapped only through setAudioTrack, so a replaced track is stopped and released.
     */
    private volatile AudioTrack audioTrack = null;
    /**
     * waitForPrevious polls this together with the audio track, and clears it itself if the wait
     * times out.
     */
    volatile boolean reading = false;
    volatile boolean runout = false;
    volatile boolean audioTrackWriteDone = false;
    /**
     * Every stop path sets this to true, and waitForPrevious clears it before a new launch.
     */
    volatile boolean stopped = false;
    /**
     * play skips launching while this is set. waitForPrevious clears it when it gives up.
     */
    volatile boolean launching = false;
    /**
     * Decides in onOurError whether a failure is recorded as fatal. waitForPrevious resets it for
     * each session.
     */
    volatile boolean anySuccess = false;
    volatile int kPerSecond;
    volatile int minBufferSize = 0;

    volatile InputStream stream;
    volatile CircularByteBuffer cbb = null;
    volatile InputStream cbbIn = null;
    volatile OutputStream cbbOut = null;
    volatile CircularByteBuffer cbbf = null;
    volatile InputStream cbbfIn = null;
    volatile OutputStream cbbfOut = null;

    private UiState uiState = UiState.STOPPED;

    private int nNonFatals;

    /**
     * Passing the current track does nothing. Passing another track or null stops and releases the
     * old one, but only when its play state is nonzero. Release follows even if stop throws.
     */
    void setAudioTrack(AudioTrack audioTrack) {
        if (this.audioTrack != null && this.audioTrack != audioTrack) {
            //Stopping our old audio track:
            Logger.logV("Streamer.setAudioTrack stopping & releasing old audio track.");
            if (this.audioTrack != null && this.audioTrack.getPlayState() != 0) {
                try {
                    this.audioTrack.stop();
                } catch (Exception ex) {
                    Logger.logI("Failed to stop audio track, " + ex.getLocalizedMessage());
                }
                this.audioTrack.release();
            }
        }
        this.audioTrack = audioTrack;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    private LauncherThread _launcher;

// Streamer Api.
    public Streamer() {
        setState(State.STOPPED);

        Native.jniInit();

        // Each pool has a single thread, so tasks submitted to it run one at a time in submission
        // order.
        createThreadPools();
    }

    private void createThreadPools() {
        launcherThreadPool = Executors.newSingleThreadExecutor(
                new SollavoThreadFactory("LauncherThreadPool")
        );
        incrementalPlayThreadPool = Executors.newSingleThreadExecutor(
                new SollavoThreadFactory("IncrementalPlayThreadPool")
        );
        incrementalReadThreadPool = Executors.newSingleThreadExecutor(
                new SollavoThreadFactory("IncrementalReadThreadPool")
        );
    }

    public void setUiStateListener(StreamerStateListener stateListener) {
        _stateListener = stateListener;
    }

    private void setState(State state) {
        if (state != this.state) {
            Logger.logV("streamer.setState: " + this.state + " -> " + state);
            this.state = state;
        }
    }

    public void start(String url) {
        start(url, -1);
    }

    /**
     * The one-argument form passes -1 as the offset. The URL is overwritten even when the session
     * is not STOPPED, but only a STOPPED streamer begins a new session.
     */
    public void start(String url,final float secondsOffset) {
        this._url = url;
        if (state == State.STOPPED) {
            setState(State.STARTED);

            Date now = new Date();
            sessionStartTime = now.getTime();

            lastFailureInfo = null;
            nNonFatals = 0;

            setUiState(UiState.CONNECTING, 0);

            // new Handler() binds to the calling thread's Looper, so start must be called on a
            // thread that has one. play then runs on that thread 1000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    play(secondsOffset);
                }

            }, 1000);

        }
    }

    /**
     * percents is accepted but not used. The listener receives only the state.
     */
    private void setUiState(UiState state, int percents) {
        uiState = state;
        if (_stateListener != null) {
            _stateListener.uiStateChanged(state);
        }
    }

    public UiState getUiState() {
        return uiState;
    }

    /**
     * Handles internal real play request.
     */
    private void play(float secondsOffset) {
        // Does nothing when a launch is already in progress or the URL is null or empty.
        if (!launching && !TextUtils.isEmpty(_url)) {
            launch(this._url,secondsOffset);
        }
    }

    private void launch(final String url,final float secondsOffset) {

        // BUFFERING is set before submission so that onBufferingUpdate can report progress during
        // the launch.
        setState(State.BUFFERING);
        try {
                _launcher = new LauncherThread(this, url,_streamType,secondsOffset);
                launcherThreadPool.execute(_launcher);
        } catch (RejectedExecutionException e) {
            Logger.logD(e.toString());
        }
    }


    /**
     * Does nothing when already STOPPED. forcedStop reports STOPPED unconditionally.
     */
    private void stop() {
        Logger.logV("Streamer: stopping.");
        Logger.logE("ERROR: Streamer stop with state: " + state);
        if (state != State.STOPPED) {
            stopped = true;

            setState(State.STOPPED);

            setUiState(UiState.STOPPED, 0);
        }
    }

    private void forcedStop() {
        Logger.logV("Streamer: forced stopping.");
        stopped = true;
        setState(State.STOPPED);
        setUiState(UiState.STOPPED, 0);
    }

    private void stopWithError() {
        Logger.logV("Streamer: stopping.");
        Logger.logE("ERROR: Streamer stop with error with state: " + state);
        if (state != State.STOPPED) {
            stopped = true;

            setState(State.STOPPED);

            setUiState(UiState.ERROR, 0);
        }
    }

    /**
     * shutdownNow interrupts running tasks, and the pools cannot accept work afterwards. Call
     * reset, not start alone, to play again.
     */
    public void shutdown(boolean bFull) {
        _launcher = null;

        if (!bFull) {
            stop();
        } else {
            forcedStop();
        }

        launcherThreadPool.shutdownNow();
        incrementalPlayThreadPool.shutdownNow();
        incrementalReadThreadPool.shutdownNow();
    }

    public void reset() {
        shutdown(false);
        createThreadPools();
    }

    /**
     * Handles errors from other classes.
     *
     * These methods are called when a current stream is broken.
     */
    void onError(ErrorInfo info) {
        // urlIndex is always 0, so an index of -1 becomes 0, and the URL fallback depends only on
        // _url being non-null.
        int urlIndex = 0;

        if (info.getUrlIndex() == -1) {
            info.setUrlIndex(urlIndex);
        }

        if (info.getURL() == null && (urlIndex > -1) && (_url != null)) {
            info.setUrl(_url);
        }

        if (info.getException() != null) {
            Logger.logE(info.toString(), info.getException());
        } else {
            Logger.logE(info.toString());
        }

        onOurError(info);
    }

    /** Used to handle redirect errors. */
    void onRedirectError() {

        Logger.logE("ERROR: Streamer stop with error with state: " + state);
        if (state != State.STOPPED) {
            stopped = true;

            setState(State.STOPPED);

            setUiState(UiState.REDIRECT, 0);
        }

    }

    /**
     * Both branches stop with ERROR. When data had already flowed, the failure only counts as
     * non-fatal. Otherwise it is marked fatal and recorded, which makes didFail() true.
     */
    private void onOurError(ErrorInfo info) {

        if (_url == null) {
            Logger.logE("urls is null.");
        } else {
            Logger.logE("url: " + _url + " " + anySuccess);
        }

        if (_url != null && anySuccess) {
              nNonFatals++;
             stopWithError();
        } else {
            info.setSeverity(ErrorInfo.Severity.SEVERITY_FATAL);
            stopWithError();

            lastFailureTime = System.currentTimeMillis();
            lastFailureInfo = formatFailureInfo(rawErrorText(info, true));
        }
    }

    /**
     * Builds a query fragment that starts with '&'. For example, the error "a b" gives
     * "&sf_via=<network type>&sf_error=a+b", because URLEncoder turns spaces into '+'. UTF-8 is a
     * required charset, so the rethrow is not expected to occur.
     */
    private String formatFailureInfo(String error) {
        StringBuffer params = new StringBuffer();

        params.append("&sf_via=").append(Utils.getNetworkType());

        try {
            params.append("&sf_error=").append(URLEncoder.encode(error, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return params.toString();
    }

    /**
     * Example: code X, message "timeout", no exception and no URL give "[Code X] timeout []
     * NOURL". A null message adds nothing.
     */
    private String rawErrorText(ErrorInfo info, boolean includingUrl) {
        ErrorInfo.Code code = info.getCode();
        String urlAtFault = info.getURL();
        Exception ex = info.getException();
        String originMessage = info.getMessage();

        String result = "";

        result += "[Code " + code + "] ";
        result += (originMessage != null ? originMessage : "");
        result += " [" + (ex != null ? ex.getClass().getName() : "") + "] ";

        if (includingUrl) {
            if (urlAtFault != null) {
                result += urlAtFault;
            } else {
                result += "NOURL";
            }
        }

        return result;
    }

    public void onCompletion() {
        Logger.logI("Streamer: onCompletion:");
        stop();
    }

    /**
     * Reported only while BUFFERING and below 100. Reaching 100 is signalled through onPrepare
     * instead.
     */
    public void onBufferingUpdate(int percents) {
        if (state == State.BUFFERING && percents < 100) {
            setUiState(UiState.BUFFERING, percents);
        }
    }

    public boolean canStop() {
        return state != State.STOPPED;
    }

    /**
     * By declaration order, compareTo > 0 means STARTED or BUFFERING. The constructor ensures
     * state is never null here.
     */
    public void onPrepare() {
        if (state.compareTo(State.STOPPED) > 0) {
            setUiState(UiState.PLAYING, 100);
        }
    }

    /**
     * Polls every 500 ms, for up to 16 tries (about 8 s), until the previous track is gone and
     * reading has stopped. Interrupts during polling are swallowed, and counting continues.
     * Returns false on timeout and true otherwise.
     */
    boolean waitForPrevious() {

        try {
                // Waits up to 16 * 500 ms for the previous playback to release its resources.
                int counter = 0;
                while ((getAudioTrack() != null || reading) && counter < 16) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    counter++;
                }

            // On timeout, the old track is dropped and reading is cleared. A non-fatal start error
            // is then reported, which onOurError may still upgrade to fatal, and launching is
            // cleared.
            if (counter >= 16) {
                setAudioTrack( null);
                reading = false;
                Thread.sleep(1000);

                Logger.logE("LT: Failed, counter >= 16");
                onError(new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL,   ErrorInfo.Code.CODE_PLAYER_START, -1,  null, null, null, null));

                launching = false;
                return false;
            }
            // These per-session flags are reset only after the previous playback has finished.
            stopped = false;
            audioTrackWriteDone = false;
            runout = false;
            anySuccess = false;
        } catch (InterruptedException e) {
            Logger.logW("Streamer interrupted.", e);
        }
        return true;
    }

    public boolean didFail() {
        return lastFailureInfo != null;
    }

    /**
     * Scales the read thread's duration by 1000 and truncates it, so 12.5 becomes 12500. Returns 0
     * when there is no launcher or no read thread.
     */
    public int getDuration() {
        int dur = 0;
        if (_launcher != null && _launcher.readThread != null) {
            dur = (int) (_launcher.readThread.getDuration() * 1000);
        }
        return dur;
    }

}
