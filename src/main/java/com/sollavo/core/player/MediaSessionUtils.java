/*
 * Bridges a playback service to an Android media session and its media-style foreground
 * notification. Player state changes from onStateChanged are turned into a session playback state,
 * and each non-stopped state starts a worker thread that builds metadata (show name, song or
 * description, status, artwork) and then posts or demotes the notification from that metadata.
 * While a live show plays, the class listens to the data store for current-show and playing-song
 * updates, and each update rebuilds the metadata and notification the same way. The onPlay,
 * onPause, onStop and onDestroy calls drive the session's active flag, those listener
 * registrations and the shared mIsStopped flag.
 */
package com.sollavo.core.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.HomeActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MediaSessionUtils implements DataStore.ModelsListener {

    /**
     * Used both as the log tag and as the media session's debug tag.
     */
    private static final String TAG = "MediaSessionUtils";
    /**
     * Shared by every artwork request so that onStop can cancel all pending loads from this class
     * with one cancelTag call.
     */
    public static final String MEDIA_PICASSO_TAG = "media_session_picasso_tag";
    /**
     * One fixed id, so each startForeground call replaces the same notification rather than adding
     * a new one.
     */
    private static final int NOTIFICATION_ID = 9;

    /**
     * Created in the constructor; publishNotification rebuilds it with the same flags and callback
     * if it is ever null.
     */
    private MediaSessionCompat mMediaSession;
    private PlaybackService mPlaybackService;
    /**
     * Set only from PLAYING_SONGS_NOTIFICATION updates; it is used for the metadata only while the
     * show is live and mIsSongLive is true.
     */
    private SongModel mCurrentSong;
    /**
     * Latest show pushed by the data store; manageMetadata prefers it over the played show only
     * when the played show is live.
     */
    private ShowModel mCurrentShow;
    /**
     * Picasso holds targets weakly, so the latest target is kept here to stay reachable and so
     * that onStop can cancel it; each manageMetadata call replaces it.
     */
    private Target target;
    private boolean mIsSongLive;
    /**
     * Set by onStop and cleared by onPlay; publishNotification checks it so that worker threads
     * started earlier cannot re-post the notification after a stop.
     */
    private boolean mIsStopped;

    public MediaSessionUtils(PlaybackService playbackService) {
        mPlaybackService = playbackService;
        mMediaSession = new MediaSessionCompat(playbackService, TAG);
        // Media-button and transport-control flags let the session receive key events and
        // controller commands, which reach MediaCallback.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaCallback());
    }

    //Handle intent from service
    public void onServiceHandleIntent(Intent intent){
        // MediaButtonReceiver takes the KeyEvent out of an ACTION_MEDIA_BUTTON intent and
        // dispatches it to the session callback, so notification buttons built by
        // createActionIntent end up in MediaCallback.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
    }

    public void onPlay(){
        Log.d(TAG, "onPlay");
        // Clearing the stop flag first lets the notifications triggered by the coming state
        // changes be published again.
        mIsStopped = false;
        try {
            mMediaSession.setActive(true);

            ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
            // Only live shows need the current-show and playing-song feeds; for recorded or absent
            // shows the song flag is reset so that old live song data is not used in the metadata.
            if (showModel == null || !showModel.isLive()) {
                mIsSongLive = false;
            } else {
                SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void onPause(){
        Log.d(TAG, "onPause");

        try {
            mMediaSession.setActive(false);
            // Pausing does not set mIsStopped, so the paused notification can still be posted;
            // only the live-data listeners are dropped.
            SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void onStop(){
        Log.d(TAG, "onStop");
        mIsStopped = true;
        try {
            // Passing true removes the notification as well as the foreground status, unlike the
            // stopForeground(false) calls in publishNotification.
            mPlaybackService.stopForeground(true);
            mMediaSession.setActive(false);

            // Cancels tagged artwork loads, then the current target directly, so a late bitmap
            // callback does not write fresh metadata after the stop.
            Picasso.with(mPlaybackService).cancelTag(MEDIA_PICASSO_TAG);
            if (target != null) {
                Picasso.with(mPlaybackService).cancelRequest(target);
            }

            SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Destroy
    public void onDestroy(){
        Log.d(TAG, "onDestroy");
        try {
            mMediaSession.release();
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // After this, the helpers below fall back to the application context, and notification
        // calls that use the service are wrapped in catch blocks.
        mPlaybackService = null;
        mCurrentSong = null;
        mCurrentShow = null;
    }

    public void onStateChanged(PlayerWrapper.State state) {
        Log.d(TAG, "onStateChanged: " + state);
        // A null state is treated as STOPPED, which also sends the flow into onStop below.
        if (state == null) {
            state = PlayerWrapper.State.STOPPED;
        }
        long position = 0;

        if (mPlaybackService != null) {
            // Negative positions reported by the service are clamped, e.g. -1 becomes 0, so the
            // session never gets a negative position.
            position = Math.max(mPlaybackService.getPosition(), 0);
        }


        // Each state offers at most one action: PAUSED maps to STATE_PAUSED with ACTION_PLAY and
        // STARTED maps to STATE_PLAYING with ACTION_PAUSE. ERROR, PREPARING and STOPPED get no
        // actions.
        int playbackState = 0;
        long actions = 0;


        switch (state) {
            case ERROR:
                playbackState = PlaybackStateCompat.STATE_ERROR;
                break;
            case PAUSED:
                playbackState = PlaybackStateCompat.STATE_PAUSED;
                actions = PlaybackStateCompat.ACTION_PLAY;
                break;
            case STARTED:
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                actions = PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PREPARING:
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case STOPPED:
                playbackState = PlaybackStateCompat.STATE_STOPPED;
                break;
        }
        // The speed is always 1.0, and the position is the clamped service position, or 0 when the
        // service is gone.
        mMediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(playbackState, position, 1.0f)
                        .setActions(actions).build());

        // STOPPED tears the notification down through onStop; every other state rebuilds metadata
        // and the notification on a worker thread.
        if (playbackState == PlaybackStateCompat.STATE_STOPPED) {
            onStop();
        } else {
            handleNotification();
        }
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Any other model type changes no fields but still triggers a notification rebuild.
        if (model instanceof ShowModel) {
            mCurrentShow = (ShowModel) model;
        } else if (model instanceof PlayingSongsModel) {
            mCurrentSong = ((PlayingSongsModel) model).getCurrentSong();
            mIsSongLive = ((PlayingSongsModel) model).getIsLive();
        }
        handleNotification();
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
    }


    /**
     * Builds the session metadata for the current show and song, fetches its artwork, and returns
     * whether a show was available. True does not mean metadata was stored: if the bitmap cannot
     * be decoded, no setMetadata call happens and publishNotification reads whatever metadata the
     * session already holds.
     */
    private boolean manageMetadata() {
        boolean isDone = false;
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();

        ShowModel selectedShow = PlaybackDataStore.getInstance().getPlayedShow();
        // Pushed show data replaces the played show only for live shows, so a recorded show keeps
        // its own name, description and image.
        if (mCurrentShow != null && selectedShow != null && selectedShow.isLive()) {
            selectedShow = mCurrentShow;
        }
        if (selectedShow == null) {
            isDone = false;
        } else {
            String title = selectedShow.getName();
            String status = null;
            // The status line comes from the session's current playback state: buffering shows the
            // localized buffering text, or an empty string once the service is gone.
            if (mMediaSession.getController().getPlaybackState() != null) {
                int playbackState = mMediaSession.getController().getPlaybackState().getState();
                if (playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                    if (mPlaybackService!=null) {
                        status = LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering);
                    } else {
                        status = "";
                    }
                }
            }
            String artist, imageURL;
            // Example: a live show with a live song gives title = show name, subtitle = song
            // title, description = artist (or the buffering text), and the song's image. Otherwise
            // the subtitle is the show description and the image is the show image.
            if (selectedShow.isLive() && mCurrentSong != null && mIsSongLive) {
                artist = mCurrentSong.getTitle();
                if (status == null) {
                    if (mCurrentSong != null) {
                        status = mCurrentSong.getArtist();
                    } else {
                        status = "";
                    }
                }
                imageURL = mCurrentSong.getImageUrl();
            } else {
                artist = selectedShow.getDescription();
                imageURL = selectedShow.getImageUrl();
            }

            //noinspection ResourceType
            final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
            if (status != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, status);
            }

            // A duration is stored only for non-live shows with a positive service duration; live
            // streams carry none.
            if (!selectedShow.isLive()) {
                int duration = 0;
                if (mPlaybackService != null) {
                    duration = mPlaybackService.getDuration();
                }
                if (duration > 0) {
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                }
            }
            // Both callbacks write into the builder captured from this call, so a late callback
            // still publishes this call's titles.
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        try {
                            // The immutable copy gives the session its own bitmap, separate from
                            // the one handed to the callback.
                            Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), false);
                            if (!bmpCopy.isRecycled()) {
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmpCopy);
                                mMediaSession.setMetadata(builder.build());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (errorDrawable != null) {
                        try {
                            // The cast assumes the error drawable is a BitmapDrawable; any other
                            // type throws and is caught below, leaving the metadata unchanged.
                            Bitmap bmp = ((BitmapDrawable) errorDrawable).getBitmap();
                            if (!bmp.isRecycled()) {
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp);
                                mMediaSession.setMetadata(builder.build());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            Context contextForImage;
            if (mPlaybackService != null) {
                contextForImage = mPlaybackService;
            } else {
                contextForImage = SollavoApplication.getAppContext();
            }
            // The station logo replaces the generic placeholder as the error image when station
            // info is available.
            int errorIcon = R.drawable.album_cover_placeholder;
            if (stationInfo != null) {
                errorIcon = stationInfo.getLogoResourceId();
            }

            RequestCreator rc = Picasso.with(contextForImage)
                    .load(imageURL) // thumbnail url goes here
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .error(errorIcon) // in case of error
                    .placeholder(R.drawable.album_cover_placeholder) // while loading
                    .tag(MEDIA_PICASSO_TAG);

            // Called from handleNotification this always runs on a worker thread, so the blocking
            // download branch below is the one taken there; Picasso's asynchronous target is used
            // only on the main thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                rc.into(target);
            } else {
                try {
                    URL url = new URL(imageURL);
                    URLConnection connection = url.openConnection();
                    InputStream in = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode; in that case no
                    // metadata is set at all.
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bmp != null && !bmp.isRecycled()) {
                        Bitmap bmpCopy = bmp.copy(bmp.getConfig(), false);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmpCopy);
                        mMediaSession.setMetadata(builder.build());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed download (IOException) falls back to the bundled station logo, so
                    // the metadata still gets album art.
                    Bitmap bmp = BitmapFactory.decodeResource(contextForImage.getResources(),
                            R.drawable.logo_station);
                    if (bmp != null && !bmp.isRecycled()) {
                        Bitmap bmpCopy = bmp.copy(bmp.getConfig(), false);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmpCopy);
                        mMediaSession.setMetadata(builder.build());
                    }
                }
            }

            isDone = true;
        }
        return isDone;
    }

    /**
     * Each call starts a new thread, so network artwork loading never blocks the caller. Several
     * calls close together can run concurrently, and the last one to finish decides the metadata
     * and notification.
     */
    public void handleNotification() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A notification is attempted only when a show was found; it then reads back
                // whatever metadata the session holds.
                if (manageMetadata()) {

                        publishNotification();
                }
            }
        }).start();
    }

    private void publishNotification(){
        Log.d(TAG, "publishNotification()");
        Logger.logE("ERROR: Publish notification. Is player stopped - " + mIsStopped);
        // Without this guard a worker thread started before onStop could bring the notification
        // and foreground state back.
        if (mIsStopped) {
            return;
        }
        if (mMediaSession == null) {
            if (mPlaybackService != null) {
                mMediaSession = new MediaSessionCompat(mPlaybackService, TAG);
            } else {
                mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), TAG);
            }
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaCallback());
        }
        MediaControllerCompat controller = mMediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        // Without any metadata there is nothing to display, so no notification is posted or
        // changed.
        if (mediaMetadata == null) {
            return;
        }
        // Always use the latest description when updating the notification.
        MediaDescriptionCompat description = mediaMetadata.getDescription();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mPlaybackService);
        builder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Bitmap albumImage = description.getIconBitmap();
        if (albumImage != null && !albumImage.isRecycled()) {
            try {
                Bitmap albumImageCopy = albumImage.copy(albumImage.getConfig(), false);
                builder.setLargeIcon(albumImageCopy);
            } catch (IllegalStateException | OutOfMemoryError | NullPointerException e) {
                e.printStackTrace();
            }
        }

        Class activityClass = TabsBaseActivity.class;
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            // Tapping the notification opens the tabbed or home activity depending on client
            // features, defaulting to the tabbed one when features are not loaded.
            activityClass = SollavoDataStore.getInstance().getClientFeatures().isTabbed() ?
                    TabsBaseActivity.class : HomeActivity.class;
        }
        Intent startActivityIntent = new Intent(SollavoApplication.getAppContext(), activityClass);
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(SollavoApplication.getAppContext(), 0,
                startActivityIntent, 0);

        boolean isPlaying = false;
        if (mPlaybackService != null) {
            try {
                    isPlaying = mPlaybackService.isPlaying();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cancel button, which sends a media STOP key, is shown only while not playing,
        // matching when the notification becomes dismissible.
        NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(!isPlaying)
                .setCancelButtonIntent(createActionIntent(KeyEvent.KEYCODE_MEDIA_STOP));

        boolean showNotification = true;
        // The play/pause action is added only when client features are missing or allow the full
        // notification.
        if (SollavoDataStore.getInstance().getClientFeatures() != null &&
                !SollavoDataStore.getInstance().getClientFeatures().isNotificationFull()) {
            showNotification = false;
        }

        int state = PlaybackStateCompat.STATE_NONE;
        if (controller.getPlaybackState() != null) {

            state = controller.getPlaybackState().getState();
            // Buffering and STATE_NONE get no action, so the notification has no play/pause button
            // while buffering.
            if (state != PlaybackStateCompat.STATE_BUFFERING && (state != PlaybackStateCompat.STATE_NONE && showNotification)) {
                try {
                    NotificationCompat.Action action;
                    // The button reflects the service's own isPlaying rather than the session
                    // state: pause while playing, play otherwise.
                    if (isPlaying) {
                        String label = LocaleUtils.getInstance().getString(mPlaybackService, R.string.pause);
                        action = new NotificationCompat.Action(R.drawable.ic_player_pause,
                                label, createActionIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
                    } else {
                        String label = LocaleUtils.getInstance().getString(mPlaybackService, R.string.play);
                        action = new NotificationCompat.Action(R.drawable.ic_player_play,
                                label, createActionIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
                    }
                    builder.addAction(action);
                    // Index 0 is the single action added just above, so the compact view shows
                    // that button.
                    style.setShowActionsInCompactView(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Context contextForColor;
            if (mPlaybackService != null) {
                contextForColor = mPlaybackService;
            } else {
                contextForColor = SollavoApplication.getAppContext();
            }

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendIntent)
                    .setColor(
                            ContextCompat.getColor(contextForColor, R.color.accentDark));

            builder.setStyle(style);
            try {
                // Every known playback state first (re)posts the notification as foreground,
                // including PAUSED and ERROR.
                mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
            } catch (IllegalStateException | NullPointerException e) {
                Logger.logE(TAG + ": IllegalStateException");
            }

            // Example: a PAUSED state posts the notification and then drops foreground status with
            // false, so the notification stays visible but can be swiped away and the service
            // becomes stoppable.
            if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_ERROR
                    || state == PlaybackStateCompat.STATE_NONE) {
                try {
                    mPlaybackService.stopForeground(false);
                } catch (Exception e) {
                    Logger.logE(TAG + ": stopForeground caused Exception");
                }
            }
        } else {
            // If the session has no playback state yet, no notification is built; only foreground
            // status is dropped and any existing notification is kept.
            try {
                mPlaybackService.stopForeground(false);
            } catch (Exception e) {
                Logger.logE(TAG + ": stopForeground caused Exception");
            }
        }
    }



    /**
     * Builds a broadcast that looks like a hardware media key press, delivered back through
     * onServiceHandleIntent. Returns null if the service is gone or creation throws.
     */
    private PendingIntent createActionIntent(int keyCode){
        PendingIntent pendingIntent = null;
        try {
            if (mPlaybackService!=null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setPackage(mPlaybackService.getPackageName());
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                // The key code is used as the request code, so the play, pause and stop intents
                // stay separate PendingIntents instead of replacing one another.
                pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(),
                        keyCode, intent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pendingIntent;
    }

    /**
     * Turns session commands, from controllers or the media-key intents above, into playback
     * service calls; stop passes true to the helper.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            PlaybackServiceHelper.resume(mPlaybackService);
        }

        @Override
        public void onPause() {
            super.onPause();
            PlaybackServiceHelper.pause(mPlaybackService);
        }

        @Override
        public void onStop() {
            super.onStop();
            PlaybackServiceHelper.stop(mPlaybackService, true);
        }
    }

    /**
     * Gives a readable name for a KeyEvent action, e.g. ACTION_UP gives "ACTION_UP" and an unknown
     * value such as 7 gives "7".
     */
    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    public static String keyCodeToString(int keyCode) {
        // Uses the platform's own key-code names.
        return KeyEvent.keyCodeToString(keyCode);
    }
}
