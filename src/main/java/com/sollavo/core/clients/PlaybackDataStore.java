/*
 * Keeps the show currently playing in memory and announces each change to listeners of
 * PLAYED_SHOW_CHANGED_NOTIFICATION. The two playback settings are read from boolean resources on
 * every call.
 */
package com.sollavo.core.clients;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.SollavoApplication;

public class PlaybackDataStore extends DataStore {

    /* Constants: */
    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    /* Fields: */
    private static PlaybackDataStore sInstance;
    private ShowModel _playedShow;

    public static PlaybackDataStore getInstance() {
        if (sInstance == null) {
            sInstance = new PlaybackDataStore();
        }
        return sInstance;
    }

    /* Methods: */

    public ShowModel getPlayedShow() {
        return _playedShow;
    }

    public void setPlayedShow(ShowModel show) {
        _playedShow = show;
        // Listeners are notified on every call, even when the show is null or unchanged.
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    public boolean isPlayedShowLive() {
        // False when nothing is playing, so callers need no null check.
        return _playedShow != null && _playedShow.isLive();
    }

    public boolean shouldAutoPlay() {
        return SollavoApplication.getAppContext().getResources().getBoolean(R.bool.auto_play);
    }

    public boolean shouldAutoReconnectOverCellular() {
        return SollavoApplication.getAppContext().getResources().getBoolean(R.bool.auto_reconnect_over_cellular);
    }
}
