package com.sollavo.core.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.streamer.StreamingConsts.StreamType;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Receives callbacks as the listener for audio focus, Cast session events, location client
 * connection and player wrapper state changes. The static instance is assigned in onCreate and
 * returned by getInstance.
 */
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener,SessionManagerListener<Session>,GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
                PlayerWrapper.StateListener {

    /**
     * Extra keys for MESSAGE_PLAYBACK_STATE_CHANGED broadcasts. The error flag is true for error
     * and redirect broadcasts and false for ordinary state updates.
     */
    public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";

    /**
     * Playback state as reported to receivers. convert folds the wrapper's finer states into these
     * six values.
     */
    public enum PlaybackState {
        INITIAL,
        LOADING,
        PLAYING,
        PAUSED,
        ERROR,
        REDIRECT;
        public static PlaybackState convert(PlayerWrapper.State playerState) {
            switch (playerState) {
                case PREPARING:
                    return LOADING;
                case STARTED:
                    return PLAYING;
                case STOPPED:
                    return INITIAL;
                case ERROR:
                    return PlaybackService.PlaybackState.ERROR;
                case REDIRECT:
                    return PlaybackService.PlaybackState.REDIRECT;
                // Every wrapper state not listed above becomes PAUSED here, including PREPARED,
                // IDLE and PLAYBACK_COMPLETE.
                default:
                    return PAUSED;
            }
        }
    }

    private static final String TAG = PlaybackService.class.getSimpleName();
    private static final String LOG_TAG = "PlaybackService: ";
    /**
     * getPlaybackState checks this for null. In this class it is assigned only in onCreate.
     */
    private static PlaybackService instance = null;

    /**
     * shouldAutoReconnect allows a retry while the attempt count is below this value. That gives
     * two retries, delayed 3 s and 6 s because attemptReconnect multiplies the delay below by the
     * attempt number.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;

    /**
     * Intent actions dispatched in onStartCommand. Media-button intents are mapped onto PLAY,
     * RESUME, PAUSE or STOP before the dispatch.
     */
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";    

    /**
     * Serves both as the float extra read for ACTION_VOLUME_SET and as the extra written into
     * volume-changed broadcasts.
     */
    public static final String VOLUME_KEY = "VOLUME_KEY";

    /**
     * Extras read by parseIntent on ACTION_PLAY. When an extra is missing, the previous stream
     * URL, continuous flag and stream type are kept.
     */
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";

    private static final int VOLUME_MONITOR_RATE_MS = 1000;
    /**
     * Used in two ways: as the delay in seconds before the idle stop timer fires after a
     * continuous stream pauses, and as the number of one-second offline ticks the internet monitor
     * allows before it stops playback.
     */
    private static final int MAXIMUM_RECONNECT_TIMER = 30;

    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";

    /**
     * Field-initialised handlers bind to the thread that constructs the service, which for an
     * Android service is the main thread. Polling callbacks therefore run on the main thread.
     */
    private final Handler volumeHandler = new android.os.Handler();

    private final Handler internetHandler = new android.os.Handler();
    /**
     * Set by the internet monitor on its first offline tick and cleared once it replays the
     * content after the connection returns.
     */
    private boolean doReconnect = false;
    /**
     * Counts offline monitor ticks. It is reset to 0 by ACTION_PLAY and after a reconnect replay.
     */
    private int stopReconnectTimer = 0;
    /**
     * Gates the internet monitor loop. PLAY and RESUME set it, while PAUSE and stop() clear it.
     */
    private boolean shouldMonitoring;
    /**
     * Limits the error broadcast during auto-reconnect to one per ACTION_PLAY.
     */
    private boolean lostConnectionHasBeenShowed = false;

    private GoogleApiClient mGoogleApiClient;

    /**
     * While true, primaryVolumeUpdater keeps rescheduling itself. Clearing it ends the loop at the
     * next tick.
     */
    private boolean sampleVolume;
    private StreamType contentStreamType;
    
    /**
     * When set, play() returns early unless the current wrapper is the Native one, and stop() uses
     * forcedStop on the wrapper instead of stop.
     */
    private boolean isForcedStop;

    private WifiManager.WifiLock wifiLock;

    private PlayerWrapper playerWrapper;

    /**
     * Volume read by mute before lowering it. unmute, or a focus gain after ducking, restores this
     * value.
     */
    private float previousAudioVolume;
    /**
     * Incremented by attemptReconnect. It is reset when ACTION_PLAY is parsed and when the wrapper
     * reaches PREPARED or STARTED.
     */
    private int autoReconnectAttemptCount;
    /**
     * True only after the content URL, not the preroll, has reached PREPARED or STARTED.
     * shouldAutoReconnect requires it.
     */
    private boolean hadAnySuccess;
    /**
     * Last sampled wrapper volume. A broadcast goes out only when a new sample differs from it.
     */
    private float monitoredVolume;

    /**
     * Set when a transient focus loss pauses playback. It lets AUDIOFOCUS_GAIN resume playback,
     * and while it is set stop() keeps both the wrapper and the focus.
     */
    private boolean isAudioFocusLost;
    private boolean audioDidDuck;

    /**
     * One thread runs the reconnect and stop-timer tasks. Each task posts its real work to the
     * main looper.
     */
    private ScheduledExecutorService executor;

    /**
     * Recomputed on every start command from the client feature flags. getPlayerWrapper can also
     * switch it on for non-ARM devices.
     */
    private boolean shouldUseExoPlayer = false;
    private MediaSessionUtils mMediaSessionUtils;

    /**
     * Null when CastContext cannot be obtained, and in that case getWrapperClass never selects the
     * Cast wrapper.
     */
    private SessionManager sessionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG + "onCreate");
        mMediaSessionUtils = new MediaSessionUtils(this);
        try {
            // Cast may be unavailable on the device. Any exception here only disables casting and
            // does not stop the service from being created.
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            sessionManager.addSessionManagerListener(this);
        } catch (Exception e)
        {
            e.printStackTrace();
            sessionManager = null;
        }

        AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Baseline for the system music stream level. primaryVolumeUpdater reports each change
        // measured against it.
        currentAudioStreamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        instance = this;
        CompatFroyo.createAudioFocus();
        executor = Executors.newScheduledThreadPool(1);

        // Defaults until an intent arrives: a continuous AAC stream with no reconnect history.
        isContinuous = true;
        contentStreamType = StreamType.AAC;
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        isForcedStop = false;

        // Starts connecting the location client. onConnected stores the last known location once
        // the connection is made.
        buildGoogleApiClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logD(LOG_TAG + "onBind");
        // Returning null makes the service start-only, so clients drive it through intents and the
        // static instance.
        return null;
    }    
    
    public void setForcedStop(boolean forcedStop)
    {
        isForcedStop = forcedStop;
    }
    
    @Override
    public String getPackageName() {
        return super.getPackageName();
    }    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Reads the ExoPlayer flag from the client features. The wrapper choice in
            // getWrapperClass depends on the result.
            shouldUseExoPlayer = SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer();
            // ExoPlayer is never used below API 16.
            if (shouldUseExoPlayer && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = false;
                Logger.logE("ERROR: PlaybackService. The version of Android OS is less then JELLY_BEAN. shouldUseExoplayer = false.");
            }

            // Switches to ExoPlayer when the Streamer wrapper would be chosen on a non-ARM
            // processor, for APIs strictly above 16. getWrapperClass here still sees the
            // continuous flag and stream type from the previous intent, because parseIntent runs
            // later.
            if (!shouldUseExoPlayer && !isAllowedProcessorArchitecture(getWrapperClass()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = true;
            }

            // A null intent, or a null action reaching the string switch, throws
            // NullPointerException. The handler below catches it and stops the service.
            String action = intent.getAction();
            Log.d(TAG,"onStartCommand action: "+action);
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                // Key events that do not map to an action come back as an empty string, which
                // falls through to the default case.
                action = parseMediaIntent(intent);
            }
            switch (action) {
                case ACTION_PLAY:
                    parseIntent(intent);
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());
                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;
                    // A preroll URL supplied in the intent is played at once, and the on-play
                    // request is sent without a response handler. With no preroll, the request may
                    // fetch one, depending on the ad interval.
                    if (prerollUrl != null) {
                        play(prerollUrl, prerollUrlType);
                        sendOnPlayRequest();
                    } else {
                        sendOnPlayRequest(true);
                    }
                    // Resets the offline counters before restarting the monitor loop for the new
                    // stream.
                    stopReconnectTimer = 0;
                    Logger.logE("ERROR: onStartCommand with ACTION_PALY doReconnect = " + doReconnect);
                    doReconnect = false;
                    shouldMonitoring = true;                    
                    startInternetMonitoring();
                    break;
                case ACTION_PAUSE:
                    pause();
                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");
                    shouldMonitoring = false;                    
                    break;
                case ACTION_RESUME:
                    isForcedStop = false;
                    // A current preroll is replayed from its own URL. Otherwise
                    // sendOnPlayRequest(false) plays the content directly and never fetches a
                    // preroll.
                    if (isPlayingPreroll()) {
                        play(prerollUrl, prerollUrlType);
                    } else {
                        sendOnPlayRequest(false);
                    }
                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();
                    break;
                case ACTION_MUTE:
                    // Sticky mute to a near-zero level. While it is sticky, onAudioFocusChange
                    // ignores every focus change.
                    mute(true, 0.001f);
                    break;
                case ACTION_UNMUTE:
                    unmute();
                    break;
                case ACTION_STOP:
                    Logger.logE("ERROR: Came action = ACTION_STOP");
                    // Clearing the flag makes stop() also abandon focus and release the wrapper.
                    isAudioFocusLost = false;
                    stop();
                    break;
                case ACTION_VOLUME_SET:
                    // Defaults to -1 when the extra is absent. Only strictly positive values are
                    // applied, so a volume of 0 is ignored.
                    float targetVolume = intent.getFloatExtra(VOLUME_KEY, -1.0F);
                    if (targetVolume > 0)
                        setVolume(targetVolume, true);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException ex) {
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            ex.printStackTrace();
            stopSelf();
        }
        // START_NOT_STICKY: after the process is killed the system does not recreate the service
        // without a new intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");
        // Ends the volume loop before stop() releases the wrapper. shutdownNow then cancels any
        // pending reconnect or stop-timer task.
        stopVolumeMonitoring();
        Logger.logE("ERROR: Call stop() in onDestroy");
        isAudioFocusLost = false;
        stop();
        executor.shutdownNow();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mMediaSessionUtils.onDestroy();
        if(sessionManager!=null)
            sessionManager.removeSessionManagerListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        Logger.logE("ERROR: PlaybackService onUnbind");
        return super.onUnbind(intent);
    }    
    
    @Override
    public void onConnected(Bundle bundle) {
        // Stores the last location once the location client is connected.
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    /**
     * Maps a media-button intent to one of the service actions. Only key-down events count, so
     * each press acts once and the matching key-up gives an empty string.
     */
    private String parseMediaIntent(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keyAction;
        if (keyEvent == null) keyAction = -1;
        else keyAction = keyEvent.getAction();
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(keyAction));
        if (keyAction == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));
            switch (keyCode) {

                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // The headset hook only starts playback when paused; otherwise it does
                    // nothing. The resulting PLAY runs parseIntent on an intent with no stream
                    // extras, which keeps the stored URL and type and clears the preroll URL.
                    if (isPaused) {
                        return ACTION_PLAY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return ACTION_RESUME;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return ACTION_PAUSE;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                   return ACTION_STOP;
            }
        }
        return "";
    }
    
    /**
     * Builds a location-only client with this service as both callback receivers and connects it
     * right away.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    public static PlaybackService getInstance() {
        return instance;
    }

    public void play(String url, StreamType streamType) {
        try {
            // The check reads the field, not the getter, so with no wrapper yet a forced stop
            // always returns here.
            if(isForcedStop && !(playerWrapper instanceof NativePlayerWrapper)) {
                Logger.logE("ERROR: Exit from play, because still forced stop - " + isForcedStop);
                return;
            } else {
                // Any play clears the transient-focus flag, so a later stop() will release focus
                // and the wrapper again.
                isAudioFocusLost = false;

                if (url != null) {
                    // Read before currentStreamUrl changes, so it tells whether the previous
                    // stream was the preroll.
                    boolean wasPreroll = isPlayingPreroll();
                    currentStreamUrl = url;
                    currentStreamUrlType = streamType;
                    // The local variable shadows the field. getPlayerWrapper may build a different
                    // wrapper class, because the choice depends on isPlayingPreroll and so on the
                    // URL just stored.
                    PlayerWrapper playerWrapper = getPlayerWrapper();
                    if (playerWrapper != null) {
                        if(playerWrapper.getClass() == StreamerPlayerWrapper.class) {
                            StreamerPlayerWrapper streamerWrapper = (StreamerPlayerWrapper)playerWrapper;
                            streamerWrapper.setStreamType(streamType);
                        }

                        // start() resumes in place only when the stream is non-continuous or the
                        // previous stream was the preroll, the URL equals the wrapper's data
                        // source and the state is PAUSED. For example, a paused podcast episode
                        // resumes where it stopped, while a paused continuous live stream is reset
                        // and prepared again so it rejoins live.
                        if (!((isContinuous && !wasPreroll) || !url.equals(playerWrapper.getDataSource()) || playerWrapper.getState() != PlayerWrapper.State.PAUSED)) {
                            Logger.logE("ERROR: player will be start.");
                            playerWrapper.start();
                        } else {                            
                            Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                            playerWrapper.reset();
                            playerWrapper.setDataSource(url);
                            playerWrapper.prepareAsync();
                        }
                        Log.d(TAG, "Play called for [" + playerWrapper + "]");
                        // Focus is requested on every play, after the wrapper has been started or
                        // prepared.
                        requestAudioFocus();
                        isPaused = false;
                        mMediaSessionUtils.onPlay();
                    }
                }
            }
        }catch (Exception e)
        {
           e.printStackTrace();
           // Any exception in play becomes an ERROR broadcast with the error flag set, and no
           // auto-reconnect is attempted.
           sendErrorMessageBroadcast(PlayerWrapper.State.ERROR);
        }
    }
    public boolean getIsPaused()
    {
        return isPaused;
    }
    /**
     * Only the Streamer wrapper is restricted; every other class is allowed. For Streamer, the
     * result is true when the os.arch property contains "arm", compared case-insensitively.
     */
    private boolean isAllowedProcessorArchitecture(Class currentPlayerWrapper) {
            if(currentPlayerWrapper.equals(StreamerPlayerWrapper.class)) {
	            String currentArch = System.getProperty("os.arch");
	            return currentArch.toLowerCase().contains("arm");
            }
            return true;
    }
    
    /**
     * Switches the running wrapper to a new stream without a reset, as used by auto-advance. An
     * empty or null URL keeps the stored content URL, but the raw value is still passed to
     * changePlayedUrl. The request is sent without a handler and the preroll is only stored, not
     * played.
     */
    public void changePlayedParams(String url, StreamType streamType, String prerollUrl,
                                   StreamType prerollType, boolean continuous) {

        if (url != null && url.length() > 0) {
            contentStreamUrl = url;
        }
        isContinuous = continuous;
        contentStreamType = streamType;
        this.prerollUrl = prerollUrl;
        prerollUrlType = prerollType;
        getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
        OnPlayRequest onPlayRequest = new OnPlayRequest();
        onPlayRequest.send();
        getPlayerWrapper().changePlayedUrl(url);
    }
    
    // Preroll request logic ---------------------------------
    private void sendOnPlayRequest() {
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        OnPlayRequest onPlayRequest = new OnPlayRequest();
        onPlayRequest.send();
    }

    /**
     * Time of the last request allowed to fetch a preroll. It starts at 0, so the first request is
     * eligible as long as the ad interval is shorter than the current epoch time.
     */
    private long mLastPrerollRequestTime;
    /**
     * Receives the preroll response. An empty or missing preroll URL, or a failed request, falls
     * back to the content stream, so playback starts in every case.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {

        @Override
        public void onSuccess(ModelRequest request, Model response) {
            preroll = (PrerollModel) response;
            prerollUrl = (preroll != null ? preroll.getAudioUrl() : null);
            prerollUrlType = (preroll != null ? preroll.getAudioType() : null);
            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl, prerollUrlType);
            } else {
                play(contentStreamUrl, contentStreamType);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String responseString) {
            play(contentStreamUrl, contentStreamType);
        }
    };

    PrerollModel preroll;

    /**
     * Playback waits for the response only when a preroll is allowed: playPreroll is true, more
     * than the ad interval has passed since the last eligible request, and playback is not paused.
     * For example, with an interval of 600000 ms and the last request 300000 ms ago, content plays
     * at once. The request is sent in both cases.
     */
    private void sendOnPlayRequest(boolean playPreroll) {
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
        long curTime = System.currentTimeMillis();
        long restTime = AdsManager.getAdTimeInterval();
        OnPlayRequest onPlayRequest = new OnPlayRequest();
        if (playPreroll && (curTime - mLastPrerollRequestTime) > restTime && !isPaused) {
            onPlayRequest.setHandler(mOnPlayHandler);
            mLastPrerollRequestTime = curTime;
        } else {
            play(contentStreamUrl, contentStreamType);
        }
        onPlayRequest.send();
    }

    /**
     * The broadcast uses the state-changed action but carries no state key, only IS_PREROLL_KEY
     * set to true. The image, click URL and duration extras are added only when the preroll has an
     * image URL.
     */
    private void sendPrerollBroadcast() {
        Intent stateChangeIntent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
        stateChangeIntent.putExtra(IS_PREROLL_KEY, true);
        if (preroll != null && preroll.getImageUrl() != null) {
            stateChangeIntent.putExtra(PREROLL_IMAGE_URL_KEY, preroll.getImageUrl());
            stateChangeIntent.putExtra(PREROLL_CLICK_URL_KEY, preroll.getClickUrl());
            stateChangeIntent.putExtra(PREROLL_DURATION_KEY, preroll.getDuration());
        }
        sendBroadcast(stateChangeIntent);
    }

    private void setCurrentLocation() {
        if (mGoogleApiClient.isConnected()) {
            // getLastLocation can return null when no fix is known, and that null is passed on
            // unchanged.
            Location location = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            Utils.setCurrentLocation(location);
        }

    }

    private boolean isPaused;
    /**
     * Has no effect unless the wrapper reports playing, so isPaused stays false for a wrapper that
     * is not playing. The wifi lock is released before the wrapper is paused.
     */
    public void pause() {
        Log.d(TAG, "pause");
        if (isPlaying()) {
            unlockWifi();
            getPlayerWrapper().pause();
            isPaused = true;
            mMediaSessionUtils.onPause();
        }
    }

    /**
     * Has no effect without a wrapper. It always stops the internet monitor loop and resets the
     * paused flag.
     */
    public void stop() {
        Log.d(TAG, "stop");
        if (playerWrapper != null) {
            isPaused = false;
            unlockWifi();
            Logger.logE("ERROR: player will stop()");            
            shouldMonitoring = false;
            if (!isForcedStop) {
                getPlayerWrapper().stop();
                Logger.logE("ERROR: Easy stop.");
            }
            else {
                getPlayerWrapper().forcedStop();
                Logger.logE("ERROR: Forced stop.");
            }

            // After a transient focus loss, the wrapper and focus are kept so AUDIOFOCUS_GAIN can
            // replay. For example, on a continuous stream the 30 s stop timer after that pause
            // stops the player but leaves it allocated.
            if (!isAudioFocusLost) {
                abandonAudioFocus();
                releasePlayerWrapper();
            }
            mMediaSessionUtils.onStop();
        }
    }

    /**
     * The state listener is detached before reset, so the service no longer receives that
     * wrapper's state changes. Volume polling ends with it.
     */
    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            playerWrapper.setStateListener(null);
            Logger.logE("ERROR: player will be reset in releasePlayerWrapper()");
            playerWrapper.reset();
            stopVolumeMonitoring();
            playerWrapper = null;
        }
    }

    public boolean isPlaying() {
        try {
            // Any exception from the wrapper is reported as not playing.
            return playerWrapper != null && playerWrapper.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setVolume(float volume, boolean notify) {
        if (playerWrapper != null) {
            playerWrapper.setVolume(volume, notify);
        }
    }

    public float getVolume() {
        if (playerWrapper != null) {
            return playerWrapper.getVolume();
        }

        // Reports full volume when no wrapper exists.
        return 1.0f;
    }

    /**
     * Returns the current player wrapper, replacing it when the required wrapper class has changed.
     *
     * @param dontCreateNew if true, no new wrapper is created when none exists
     */
    private PlayerWrapper getPlayerWrapper(boolean dontCreateNew) {

        // The old wrapper is stopped and released even when dontCreateNew is true, so read-only
        // callers such as getPlaybackState can also drop a wrapper whose class no longer matches.
        boolean mustCreateNewPlayer = playerWrapper != null && playerWrapper.getClass() != getWrapperClass();
        if (mustCreateNewPlayer) {
            playerWrapper.stop();
            playerWrapper.release();
            playerWrapper = null;
        }
        if (playerWrapper == null && !dontCreateNew) {

            Class playerClass = getWrapperClass();
            if(playerClass == CastPlayerWrapper.class)
            {
                playerWrapper = new CastPlayerWrapper(this);
                Toast.makeText(this,"Will be used Cast player.",Toast.LENGTH_LONG).show();
            }
            else if (!shouldUseExoPlayer) {
                if (getWrapperClass() == NativePlayerWrapper.class) {
                    playerWrapper = new NativePlayerWrapper(this);
                }
                else {                
                    // Falls back to ExoPlayer and sets the flag for the rest of the service's
                    // life. On a non-ARM device at API 16 or lower, the Streamer wrapper is still
                    // created.
                    if (!isAllowedProcessorArchitecture(getWrapperClass()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        Log.e(TAG, "Could not create StreamerPlayer with non arm processor architecture");
                        shouldUseExoPlayer = true;
                        playerWrapper = new ExoPlayerWrapper(this);
                    } else {
                        playerWrapper = new StreamerPlayerWrapper(this);
                    }
                }
            } else {
                playerWrapper = new ExoPlayerWrapper(this);
            }
            // Every newly created wrapper starts volume polling.
            startVolumeMonitoring();
        }


        if (playerWrapper != null) {
            // The listener is attached again on every call, including for an existing wrapper.
            playerWrapper.setStateListener(PlaybackService.this);
        }

        return playerWrapper;
    }
    public void refreshCastMedia(ShowModel show,SongModel song,boolean isLive)
    {
        // Only the show is used, and only when the current wrapper is the Cast one. Calling the
        // getter can itself create or replace the wrapper.
        if(getPlayerWrapper() instanceof CastPlayerWrapper)
            ((CastPlayerWrapper)getPlayerWrapper()).refreshImagesList(show);
    }
    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }
    public Class getPlayerClass()
    {
        return getWrapperClass();
    }
    /**
     * Priority order: a connected Cast session, then ExoPlayer, then Streamer or Native. Streamer
     * is chosen only for a continuous, non-HLS stream while no preroll is playing; for example, a
     * live AAC stream uses Streamer, and HLS, a preroll or an on-demand stream uses Native.
     */
    private Class getWrapperClass() {
        CastSession castSession = null;
        if(sessionManager!=null)
            castSession = sessionManager.getCurrentCastSession();
        if(castSession!=null && castSession.isConnected())
        {
            Log.e(TAG,"Now will be used Cast player for chromecast");
            return CastPlayerWrapper.class;
        }
        else{
            if (!shouldUseExoPlayer) {
                Log.e(TAG, "Now will be used Native or Streamer player");
                return isContinuous && contentStreamType != StreamType.HLS && !isPlayingPreroll() ?
                        StreamerPlayerWrapper.class : NativePlayerWrapper.class;
            }
            Log.e(TAG,"Now will be used Exoplayer");
            return ExoPlayerWrapper.class;
        }
    }

    private void lockWifi() {

        // Created once and not reference-counted, so the repeated acquire calls from state changes
        // are all undone by a single release.
        if (wifiLock == null) {
            WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }


        wifiLock.acquire();
    }

    private void unlockWifi() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }


    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        // Clears the duck flag, so a volume restore on a later focus gain happens only after a new
        // duck.
        audioDidDuck = false;

        CompatFroyo.requestAudioFocus(getAudioManager());
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");

        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    /**
     * Converts a focus-change code to a name for logging. Any value other than the four listed
     * throws RuntimeException.
     */
    private static String audioFocusChangeToString(int audioFocusError) {
        switch (audioFocusError) {
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Key used to look up the post and show lists when a show completes.
     */
    private String source;
    /**
     * Main stream URL. Empty values from intents or changePlayedParams never overwrite it.
     */
    private String contentStreamUrl;
    /**
     * URL most recently passed to play, either the preroll or the content. Reconnects and focus
     * gains replay it.
     */
    private String currentStreamUrl;
    /**
     * isPlayingPreroll compares this with currentStreamUrl.
     */
    private String prerollUrl;
    private StreamType currentStreamUrlType;
    private StreamType prerollUrlType;
    private boolean isContinuous;
    private ScheduledFuture<?> scheduledReconnect;
    private ScheduledFuture scheduledStop;

    /**
     * Stores the PLAY intent's parameters. Stream URL, continuous flag and stream type keep their
     * previous values when absent, but the preroll URL is always overwritten, so a missing extra
     * clears it and its type becomes UNKNOWN. Reconnect history is reset and any pending reconnect
     * is cancelled.
     */
    private void parseIntent(Intent intent) {
        source = intent.getStringExtra(SOURCE_KEY);
        String streamUrl = intent.getStringExtra(STREAM_URL_KEY);
        if (streamUrl != null && streamUrl.length() > 0) {
            contentStreamUrl = streamUrl;
        }
        isContinuous = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        contentStreamType = StreamType.parse(intent.getIntExtra(STREAM_TYPE_KEY, contentStreamType.value));

        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);
        prerollUrlType = StreamType.parse(intent.getIntExtra(PREROLL_TYPE_KEY, StreamType.UNKNOWN.value));

        cancelPendingReconnections();
    }

    public PlaybackState getPlaybackState() {
        PlaybackState result = PlaybackState.INITIAL;
        if (instance != null) {
            // Passing true never creates a wrapper, but it can still release one whose class no
            // longer matches.
            PlayerWrapper player = getPlayerWrapper(true);
            result = (player != null ? PlaybackState.convert(player.getState()) : PlaybackState.INITIAL);

            // there is a tiny gap when we are attempting to auto-reconnect in which the state
            // shows ERROR but is actually reconnecting
            if (result == PlaybackState.ERROR) {
                // Example: the wrapper reports ERROR while a reconnect is scheduled for 3 s later,
                // so callers see LOADING instead.
                if (scheduledReconnect != null && !scheduledReconnect.isDone()) {
                    result = PlaybackState.LOADING;
                }
            }
        }
        return result;
    }

    /**
     * Only a PAUSED state on a continuous stream arms the timer. A timer that is still pending is
     * not rescheduled, so it counts from the first pause. Any other state cancels it without
     * interrupting a task already running.
     */
    private void updateStopTimer(PlayerWrapper.State state) {

        if (state == PlayerWrapper.State.PAUSED && isContinuous) {
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                Runnable stopper = new Runnable() {
                    @Override
                    public void run() {
                        // The executor thread does not touch the player. Stopping is posted to the
                        // main looper, 30 s after scheduling.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logD("Stop timer fired");
                                PlaybackService.this.stop();
                                PlaybackService.this.scheduledStop = null;
                            }
                        });
                    }
                };
                Logger.logD("Scheduling stop timer");
                scheduledStop = executor.schedule(stopper, MAXIMUM_RECONNECT_TIMER, TimeUnit.SECONDS);
            }
        } else if (scheduledStop != null) {
            Logger.logD("Canceling stop timer");
            try {
                scheduledStop.cancel(false);
            }catch (NullPointerException ex)
            {
                ex.printStackTrace();
            }
            scheduledStop = null;
        }
    }

    private void startVolumeMonitoring() {
        sampleVolume = true;
        primaryVolumeUpdater();
    }

    private int currentAudioStreamVolume;
    /**
     * Each tick does two independent checks. A change in the system music level is sent as a
     * signed event, for example 7 to 9 sends +2, but only when a show is set; the baseline moves
     * in either case. A change in the wrapper volume is broadcast, and because monitoredVolume
     * starts at 0 the first sample of 1.0 is broadcast.
     */
    private void primaryVolumeUpdater() {
        if (sampleVolume) {
            float volumeNow = getVolume();
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int volumeDiff = currentVolume - currentAudioStreamVolume;
            if(volumeDiff !=0)
            {
                if(PlaybackDataStore.getInstance().getPlayedShow()!=null)
                {
                    RecordEventRequest recordEventRequest = RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), volumeDiff);
                    recordEventRequest.send();
                }
                currentAudioStreamVolume = currentVolume;
            }

            Logger.logI("Current volume" + currentVolume);
            if (volumeNow != monitoredVolume) {
                notifyVolume(volumeNow);
            }
            monitoredVolume = volumeNow;
            // Re-posts itself every 1000 ms for as long as sampleVolume stays true.
            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        else
            return false;
    }

    private void startInternetMonitoring() {
        // Removes any pending tick first so that only one monitor loop runs. The loop is skipped
        // while the Streamer wrapper is current.
        internetHandler.removeCallbacksAndMessages(null);
        boolean isStreamerPlaying = getPlayerWrapper(true) instanceof StreamerPlayerWrapper;
        if(shouldMonitoring && !isStreamerPlaying) {
            if (!shouldUseExoPlayer) {
                // After 30 offline ticks with a reconnect pending, playback is stopped through the
                // helper. The remainder of this tick still runs, and the next tick exits because
                // shouldMonitoring is now false.
                if(stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
                    PlaybackServiceHelper.stop(getApplicationContext(), PlaybackDataStore.getInstance().isPlayedShowLive());
                    Logger.logE("ERROR: Stopped playing from InternetMonitoring");
                    doReconnect = false;
                    shouldMonitoring = false;
                    String message = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                    if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (checkInternetConnection())
            {
                // Once the connection returns with a reconnect pending, the content stream is
                // replayed and the offline counter reset. Example: offline for 3 ticks, then
                // online on the fourth, replays with the counter going from 3 to 0.
                if(!shouldUseExoPlayer && doReconnect) {
                    if (contentStreamUrl != null & contentStreamType != null) {
                        if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                            NativePlayerWrapper wrapper = (NativePlayerWrapper) getPlayerWrapper();
                            wrapper.internetGain();
                        }
                        play(contentStreamUrl, contentStreamType);
                        Logger.logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");
                        stopReconnectTimer = 0;
                    } else {
                        String message = LocaleUtils.getInstance().getString(R.string.player_error_general);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    doReconnect = false;
                }
                getPlayerWrapper().setInternetLost(false);
            }
            else {
                if (!shouldUseExoPlayer) {
                    // Only the first offline tick shows the message and sets the reconnect flag,
                    // but the counter increases on every offline tick. A Native wrapper is also
                    // paused on each offline tick.
                    if (stopReconnectTimer < MAXIMUM_RECONNECT_TIMER & !doReconnect) {
                        doReconnect = true;
                        showConnectionLostMessage(this);
                    }
                    stopReconnectTimer++;

                    if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                        pause();
                        NativePlayerWrapper wrapper = (NativePlayerWrapper) getPlayerWrapper();
                        wrapper.bufferingOnLooseConnection();
                    }
                }
                // Every wrapper type, ExoPlayer included, is told about the connection state on
                // each tick, and the getter may create a wrapper to receive it.
                getPlayerWrapper().setInternetLost(true);
            }
            internetHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    startInternetMonitoring();
                }
            }, 1000);
        } else {
            Logger.logE("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer
                            + " or monitoring stopped - " + !shouldMonitoring
                            + " It is Streamer player wrapper - " + isStreamerPlaying);
        }
    }

    private void notifyVolume(float volume) {
        Intent volumeChangeIntent = new Intent();
        volumeChangeIntent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
        volumeChangeIntent.putExtra(VOLUME_KEY, volume);
        sendBroadcast(volumeChangeIntent);
    }

    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }

    /**
     * Position calls are ignored without a wrapper. A NullPointerException from the wrapper is
     * caught and printed.
     */
    public void setPosition(int position) {
        if (playerWrapper != null) {
            try {
                playerWrapper.setPosition(position);
            }catch (NullPointerException e)
            {
                e.printStackTrace();
                // this can sometimes throw a null pointer after the playerWrapper is set to null
            }
        }
    }

    public int getPosition() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getPosition();
            } catch (NullPointerException e) {
                e.printStackTrace();
                // this can sometimes throw a null pointer after the playerWrapper is set to null
            }
        }
        // Returns -1 when there is no wrapper or the call fails.
        return -1;
    }

    public int getDuration() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getDuration();
            } catch (NullPointerException e) {
                e.printStackTrace();
                // this can sometimes throw a null pointer after the playerWrapper is set to null
            }
        }
        return -1;
    }

    /**
     * Continuous streams retry only after a success, with fewer than two attempts made, and only
     * on wifi or when cellular reconnect is enabled. Example: continuous, one attempt made, on
     * cellular with the setting off gives false. Other streams retry only with ExoPlayer, after a
     * success, while there is no connectivity.
     */
    private boolean shouldAutoReconnect() {
        boolean retrying = (autoReconnectAttemptCount < MAXIMUM_RECONNECT_ATTEMPTS);

        boolean reconnect;
        if (this.isContinuous  && retrying && hadAnySuccess) {
            if (Utils.areWeWifi()) {
                reconnect = true;
            } else if (PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()) {
                reconnect = true;
            } else {
                reconnect = false;
            }
        } else if (hadAnySuccess && retrying && shouldUseExoPlayer && !checkInternetConnection()) {
            reconnect = true;
        } else {
            reconnect = false;
        }

        return reconnect;
    }

    /**
     * Broadcasts the converted state with the error flag set, so an ERROR wrapper state is sent as
     * PlaybackState.ERROR.
     */
    private void sendErrorMessageBroadcast(PlayerWrapper.State newState) {
        PlaybackState playbackState = PlaybackState.convert(newState);
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, true);
        stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, playbackState);
        sendBroadcast(stateChangeIntent);
    }

    public static void showConnectionLostMessage(Context context) {
        String message = LocaleUtils.getInstance().getString(R.string.connection_lost);
        // Static so it can be called without an instance. A null context falls back to the
        // application context.
        Context messageContext = (context == null) ? SollavoApplication.getAppContext() : context;
        Toast.makeText(messageContext, message, Toast.LENGTH_LONG).show();
    }

    public boolean getShouldStopFlag() {
        return !shouldAutoReconnect();
    }

    private void cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            // cancel(false) does not interrupt a task that is already running, so a replay already
            // posted to the main looper still happens.
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }

    /**
     * Increments the count before scheduling, so the delay grows with each attempt: 3 s for the
     * first and 6 s for the second. The replay uses currentStreamUrl, which is the preroll if that
     * was the last stream played.
     */
    private void attemptReconnect() {
        cancelPendingReconnections();

        ++autoReconnectAttemptCount;
        Runnable reconnect = new Runnable() {
            @Override
            public void run() {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [" + autoReconnectAttemptCount + "]");

                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logE("ERROR: Will start play from attemptReconnect()");
                        play(currentStreamUrl, currentStreamUrlType);
                    }
                });
            }

        };
        scheduledReconnect = executor.schedule(reconnect, MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount, TimeUnit.SECONDS);
    }

    private boolean isMuteSticky;

    /**
     * previousAudioVolume is overwritten on every call, so unmute restores the level read at the
     * most recent mute.
     */
    public void mute(boolean stick, float volume) {
        previousAudioVolume = getVolume();
        Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + volume);
        setVolume(volume, false);

        isMuteSticky = stick;
        Logger.logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));
    }

    public void unmute() {
        Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
        setVolume(previousAudioVolume, false);

        // Clearing the sticky flag makes focus changes handled again.
        isMuteSticky = false;
    }

    public boolean isPlayingPreroll() {
        // TextUtils.equals treats two nulls as equal, so with no preroll and nothing played yet
        // this returns true.
        return TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    @Override
    public void onStateChanged(PlayerWrapper player, PlayerWrapper.State state, String extra) {
        Logger.logE("ERROR: PlaybackService.onStateChanged() Came state is: " + state);
        // A recoverable error is broadcast once per PLAY and is then reported as PREPARING through
        // a recursive call, which broadcasts LOADING, takes the wifi lock and cancels the stop
        // timer, before the reconnect is scheduled.
        if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
            if (!lostConnectionHasBeenShowed) {
                sendErrorMessageBroadcast(state);
                lostConnectionHasBeenShowed = true;
            }
            onStateChanged(player, PlayerWrapper.State.PREPARING, null);
            attemptReconnect();
        } else if(state == PlayerWrapper.State.REDIRECT) {
            PlaybackState playbackState = PlaybackState.convert(state);
            Intent stateChangeIntent = new Intent();
            stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, true);
            stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, playbackState);
            sendBroadcast(stateChangeIntent);                        
                        
            OnEndRequest onEndRequest = new OnEndRequest(extra, false);
            onEndRequest.send();
        } else {
            Log.d(TAG, "onStateChanged: " + state);
            Logger.logE("ERROR: onStateChanged: newState = " + state);

            if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE, PlayerWrapper.State.PLAYBACK_COMPLETE,
                    PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                // A preroll that completes or fails hands over to the content: PREPARING is
                // broadcast first, then play is posted to the main looper so it runs after this
                // callback returns, with the saved position reset to 0. A preroll that pauses,
                // stops or goes idle triggers nothing here.
                if (isPlayingPreroll()) {
                    if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
                        onStateChanged(player, PlayerWrapper.State.PREPARING, null);
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logE("ERROR: PlaybackService: onStateChanged. Handler body = play(contentStreamUrl, contentStreamType); ");
                                PreferenceSettings.getInstance().setLastPosition(0);
                                play(contentStreamUrl, contentStreamType);
                            }
                        });
                    }
                } else {
                    unlockWifi();
                    // Content that errors, stops or pauses sends an end request flagged as an
                    // error only for ERROR. IDLE and PLAYBACK_COMPLETE only release the wifi lock.
                    if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                        setCurrentLocation();
                        OnEndRequest onEndRequest = new OnEndRequest(extra, state == PlayerWrapper.State.ERROR);
                        onEndRequest.send();
                    }
                }
            }
            else {
                // All other states, such as PREPARING, PREPARED or STARTED, take the wifi lock.
                lockWifi();
            }

            if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(state)) {
                autoReconnectAttemptCount = 0;
                // Seeks forward to the saved position when the player starts behind it, for
                // example at 0 when the saved position is 120000. A position at or past the saved
                // one is left alone.
                if(getPosition() < PreferenceSettings.getInstance().getLastPosition()) {
                    setPosition(PreferenceSettings.getInstance().getLastPosition());
                }
                this.cancelPendingReconnections();

                // Only reaching the content URL counts as a success for auto-reconnect; the
                // preroll does not.
                if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                    hadAnySuccess = true;
                }

                if (isPlayingPreroll()) {
                    sendPrerollBroadcast();
                }
            }

            updateStopTimer(state);

            PlaybackState playbackState = PlaybackState.convert(state);
            Intent stateChangeIntent = new Intent();
            stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, playbackState);
            stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, false);
            stateChangeIntent.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);

            Logger.logE("ERROR: PlaybackService.onStateChanged() Will send broadcast with state: " + state);
            sendBroadcast(stateChangeIntent);

            // Auto-advance applies only when content, not the preroll, completes. When both the
            // posts and the shows lookups are null, only the media session is updated; otherwise
            // the session is not told about the completion here.
            if(state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
                PostsModel model =  SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
                ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false,source);
                ShowModel selectedShow = null;

                if(showsModel == null && model == null){
                    //there are no selected params
                    mMediaSessionUtils.onStateChanged(state);
                }
                else{
                    if(SollavoDataStore.getInstance().getSwitchByShows()) {
                        if (showsModel != null) {
                            // The show list is searched in reverse order by stream URL. Example:
                            // reversed [A, B, C] while B is playing selects C, and C selects
                            // nothing. A show that is not found leaves the index at -1, so the
                            // first entry is chosen.
                            ArrayList<ShowModel> showModels = new ArrayList<>(showsModel.getAllShows());
                            Collections.reverse(showModels);
                            int selectedShowPosition = -1;
                            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                            for (int i = 0; i < showModels.size(); i++) {
                                ShowModel postModel = showModels.get(i);
                                if (postModel !=null && playedShow != null){
                                    if(postModel.getStreamUrl().equals(playedShow.getStreamUrl())){
                                        selectedShowPosition = i;
                                        break;
                                    }
                                }
                            }
                            if (selectedShowPosition + 1 < showModels.size()) {
                                selectedShow = showModels.get(selectedShowPosition + 1);
                                Logger.logE("INFOLOG: Selected next show from listen again " + selectedShow.getName());
                            }
                        }
                    }
                    else{
                        if(model != null) {
                            ArrayList<PostModel> posts = model.getPosts();
                            int selectedPostPosition = -1;
                            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                            // Posts are searched in their given order with the same rule: the
                            // entry after the match, or the first entry when nothing matches.
                            for (int i = 0; i < posts.size(); i++) {
                                ShowModel show = posts.get(i).getShow();
                                if (show !=null && playedShow != null){
                                    if(show.getStreamUrl().equals(playedShow.getStreamUrl())){
                                        selectedPostPosition = i;
                                        break;
                                    }
                                }
                            }
                            if (selectedPostPosition + 1 < posts.size()) {
                                selectedShow = posts.get(selectedPostPosition + 1).getShow();
                                Logger.logE("INFOLOG: Selected next show from on demand " + selectedShow.getName());
                            }
                        }
                    }
                    if (selectedShow != null) {
                        StreamType streamType = selectedShow.getStreamUrlType();
                        PlaybackDataStore.getInstance().setPlayedShow(selectedShow);
                        // Switches the running wrapper to the selected show and marks the new
                        // stream as non-continuous.
                        changePlayedParams(selectedShow.getStreamUrl(), streamType, selectedShow.getPrerollUrl(), selectedShow.getPrerollUrlType(), false);
                    }
                }
            }
            else{
                mMediaSessionUtils.onStateChanged(state);
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");

        // Without a wrapper, focus is given up and the change is ignored.
        if (playerWrapper == null) {
            abandonAudioFocus();
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
        } else {
            // A sticky mute makes all focus changes ignored.
            if (isMuteSticky) {
                Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
            } else {
                Logger.logE("ERROR: CAME FOCUS = " + focusChange);
                switch (focusChange) {

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (playerWrapper.isPlaying()) {
                            // Ducking is done with a non-sticky mute, which saves the current
                            // volume so the next AUDIOFOCUS_GAIN restores it.
                            mute(false, 0.001f);
                            audioDidDuck = true;
                            Logger.logE("ERROR: We lost the TRANSIENT audio can duck");
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Pause playback
                        if (playerWrapper.isPlaying()) {
                            isAudioFocusLost = true;
                            pause();
                            Logger.logE("ERROR: Lost focus for a short time");
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resume playback
                        if (isAudioFocusLost && !playerWrapper.isPlaying()) {
                            // Resumes only after a transient loss that paused playback. play()
                            // then clears isAudioFocusLost.
                            play(currentStreamUrl, currentStreamUrlType);
                        }
                        if (audioDidDuck) {
                            setVolume(previousAudioVolume, true);
                            audioDidDuck = false;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Stop playback
                        if (playerWrapper.isPlaying() && !isMuteSticky) {
                            // A permanent loss clears the flag first, so stop() also abandons
                            // focus and releases the wrapper.
                            isAudioFocusLost = false;
                            stop();
                            Logger.logE("ERROR: We lost the audio focus for an unbounded amount of time");
                        }
                        break;
                }
            }
        } 
    }

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionStarted(Session session, String s) {
        // Once a session starts, getWrapperClass returns the Cast class, so playing the content
        // replaces the local wrapper with the Cast wrapper. Passing false skips the preroll.
        sendOnPlayRequest(false);
    }

    @Override
    public void onSessionStartFailed(Session session, int i) {
        stop();
    }

    @Override
    public void onSessionEnding(Session session) {
        // Stops while the session is still connected, so the stop reaches the Cast wrapper.
        stop();
    }

    @Override
    public void onSessionEnded(Session session, int i) {
        // With the session gone, the content is replayed on a local wrapper chosen by
        // getWrapperClass.
        sendOnPlayRequest(false);
    }

    @Override
    public void onSessionResuming(Session session, String s) {

    }

    @Override
    public void onSessionResumed(Session session, boolean b) {

    }

    @Override
    public void onSessionResumeFailed(Session session, int i) {
        // A failed resume or a suspended session stops playback; the starting, resuming and
        // resumed callbacks do nothing.
        stop();
    }

    @Override
    public void onSessionSuspended(Session session, int i) {
        stop();
    }
}
