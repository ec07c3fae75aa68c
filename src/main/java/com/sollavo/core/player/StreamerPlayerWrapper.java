/*
 * Adapts a Streamer to the PlayerWrapper interface, turning the streamer's UI states into
 * PlayerWrapper states and keeping its own playback clock. The position is a seek offset in
 * milliseconds plus the time counted by the inner TimeTracker. TimeTracker's single scheduler
 * thread advances that time while the state is STARTED, and other states pause or clear it.
 * Seeking and pausing on HLS streams shut down and reset the streamer, and start then begins again
 * at the stored offset, converted to seconds. The stream type defaults to AAC and decides whether
 * seeking works. release shuts the tracker's scheduler down.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioTrack;

import com.sollavo.core.player.streamer.Streamer;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StreamerPlayerWrapper extends PlayerWrapper {

    private String _streamPath;
    private StreamingConsts.StreamType _streamType;
    private Streamer _streamer;
    private float _currentVolume;
    /**
     * Milliseconds into the stream at which the current playback began. Only seekTo and pause set
     * it, and only for HLS, so for other stream types it stays 0. stop and forcedStop clear it.
     */
    private int _timeOffset;
    private TimeTracker _tracker;

    @Override
    public void setDataSource(String streamPathUrl) {
        _streamPath = streamPathUrl;
    }

    @Override
    public String getDataSource() {
        return _streamPath;
    }

    @Override
    public void prepareAsync() {
        // Playback starts at once; the preparing phase is seen only through the states the
        // streamer listener reports.
        start();
    }

    @Override
    public boolean isPlaying() {
        return (_streamer.getUiState() == Streamer.UiState.PLAYING);
    }

    @Override
    public void seekTo(int msec) {
        // seeking is supported only for HLS streams: a playing stream restarts at the new offset
        if (isSeekEnabled()) {
            // The offset is recorded and the elapsed time cleared even when not playing, so
            // getPosition reports the new point at once and the next start begins there.
            _timeOffset = msec;
            getTracker().resetElapsedTimeTrack();
            if (isPlaying()) {
                // The restart order is shutdown, then reset, then start; start reads the
                // _timeOffset set above.
                _streamer.shutdown(false);
                _streamer.reset();
                start();
            }
        }
    }

	@Override
	public boolean isSeekEnabled() {
        return _streamType == StreamingConsts.StreamType.HLS;
	}
	
	@Override
	public void setInternetLost(boolean isItLost) {
		// Do nothing (not implemented for this player)
	}	

    @Override
    public void pause() {
        if (isSeekEnabled()) {
            // The current position is folded into the offset before the elapsed time is cleared,
            // so getPosition does not jump and a later start resumes there. Example: offset 30000
            // and elapsed 4500 give offset 34500 and elapsed 0.
            _timeOffset = getPosition();
            getTracker().resetElapsedTimeTrack();
        }
        _streamer.shutdown(false);
        _streamer.reset();
    }

    @Override
    public void start() {
        // The streamer takes seconds, so 34500 ms becomes 34.5 s.
        float secOffset = _timeOffset / 1000.0f;
        _streamer.start(_streamPath, secOffset);
    }

    @Override
    public void forcedStop() {
        _timeOffset=0;
        // Differs from stop only in the flag passed to shutdown.
        _streamer.shutdown(true);
        setState(State.STOPPED);
    }

    @Override
    public void stop() {
        _timeOffset=0;
        _streamer.shutdown(false);
        setState(State.STOPPED);
    }

	@Override
	public void changePlayedUrl(String streamUrl) {
		// Do nothing (not implemented for this player)
	}

    @Override
    public void reset() {
        // The old streamer's listener is cleared before the instance is replaced. The new one gets
        // the same stream type and listener so state mapping and seek support carry over.
        stop();
        _streamer.setUiStateListener(null);
        _streamer = new Streamer();
        _streamer.setStreamType(_streamType);
        _streamer.setUiStateListener(_uiStateListener);
        setState(State.IDLE);
    }

    @Override
    public State getState() {
        // The state is derived from the streamer's current UI state rather than from the state
        // stored by the superclass.
        Streamer.UiState  state = _streamer.getUiState();
        return getState(state);
    }

    /**
     * Every UI state change goes through setState, which also drives the TimeTracker.
     */
    private Streamer.StreamerStateListener _uiStateListener = new Streamer.StreamerStateListener() {
        @Override
        public void uiStateChanged(Streamer.UiState state) {
            setState(getState(state));
            Logger.logE("ERROR: Streamer UI listener get state = " + state);
        }
    };

    @Override
    public void release (){
        stop();
        // After this the tracker's executor rejects new tasks, so a later STARTED state would fail
        // to schedule counting.
        getTracker()._executor.shutdownNow();
    }

    @Override
    public void setPosition(int position) {
        seekTo(position);
    }

    /**
     * Returns the playback position: the seek offset plus the tracked elapsed time (in milliseconds)
     */
    @Override
    public int getPosition() {
        int result = 0;
        if (_streamer != null) {
            // Example: offset 30000 plus 1200 tracked gives 31200. The elapsed time grows in 300
            // ms steps, so the value can lag by up to one step.
            result = _timeOffset + (int)getTracker().getElapsedTime();
        }
        return result;
    }

    @Override
    public int getDuration() {
        return _streamer.getDuration();
    }

    /**
     * Sets the volume on this player.
     * @param vol value between 0.0f and 1.0f.
     */
    @Override
    public void setVolume(float vol, boolean influenceSystemVolume) {
        if (_streamer != null) {
            // The volume is only applied and remembered while an AudioTrack exists; otherwise
            // getVolume keeps reporting the last applied value.
            AudioTrack trk = _streamer.getAudioTrack();

            if (trk != null) {
                Logger.logD("StreamerPlayer setVolume volume=" + vol);
                trk.setStereoVolume(vol, vol);
                _currentVolume = vol;
            }
        }
    }

    /**
     * Returns the current volume set for this player.
     * @return the current volume level between 0.0f and 1.0f.
     */
    @Override
    public float getVolume() {
        return _currentVolume;
    }

    /**
     * The superclass records the state first, then the tracker follows it. STARTED counts, PAUSED
     * and PREPARING keep the count, and STOPPED and ERROR clear it. IDLE and REDIRECT leave the
     * tracker as it is.
     */
    protected void setState(State newState) {
        super.setState(newState);

        switch (newState) {
            case STARTED:
                getTracker().trackElapsedTime();
                break;

            case PAUSED:
            case PREPARING:
                getTracker().pauseElapsedTimeTrack();
                break;

            case STOPPED:
            case ERROR:
                getTracker().resetElapsedTimeTrack();
                break;
        }
    }

    /**
     * Counts playback time by adding SAMPLE_INTERVAL on each tick. The first tick comes one
     * interval after starting, so a stretch shorter than 300 ms is not counted.
     */
    private class TimeTracker {

        private static final long SAMPLE_INTERVAL = 300; // milliseconds

        private final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(1);
        private ScheduledFuture _trackerTask;
        /**
         * Volatile because the scheduler thread writes it while player callers read and reset it.
         */
        private volatile long _elapsedTime = 0;

        protected void trackElapsedTime() {
            // A task is scheduled only when none is running, so repeated STARTED states do not
            // stack tasks that would count time twice.
            if (_trackerTask == null || _trackerTask.isCancelled()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        _elapsedTime += SAMPLE_INTERVAL;
                    }
                };
                _trackerTask = _executor.scheduleAtFixedRate(runnable, SAMPLE_INTERVAL, SAMPLE_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }

        protected void pauseElapsedTimeTrack() {
            // cancel(false) lets a tick already running finish.
            if (_trackerTask != null)
                _trackerTask.cancel(false);
        }

        protected void resetElapsedTimeTrack() {
            pauseElapsedTimeTrack();
            _elapsedTime = 0;
        }

        protected long getElapsedTime() {
            return _elapsedTime;
        }
    }

    private TimeTracker getTracker() {
        if (_tracker == null) {
            _tracker = new TimeTracker();
        }
        return _tracker;
    }

    public StreamerPlayerWrapper(Context context) {
        super(context);

        _streamer = new Streamer();
        // _streamType is still null here; the setStreamType call below gives both the wrapper and
        // the streamer AAC.
        _streamer.setStreamType(_streamType);
        _streamer.setUiStateListener(_uiStateListener);

        setStreamType(StreamingConsts.StreamType.AAC);
        _currentVolume = 1.0f;
    }

    /**
     * BUFFERING and CONNECTING map to PREPARING, and PLAYING maps to STARTED. STOPPED maps to
     * PAUSED unless the streamer reports a failure, which gives ERROR. REDIRECT and ERROR keep
     * their names, and any other state gives IDLE.
     */
    private State getState(Streamer.UiState state) {
        State result = PlayerWrapper.State.IDLE;

        switch(state) {
            case BUFFERING:
            case CONNECTING:
                result = PlayerWrapper.State.PREPARING;
                break;

            case PLAYING:
                result = PlayerWrapper.State.STARTED;
                break;

            case STOPPED:
                result = PlayerWrapper.State.PAUSED;
                if(_streamer.didFail()) {
                    result = State.ERROR;
                    Logger.logE("ERROR: Streamer failed. State set to ERROR instead PAUSED");
                }
                break;

            case REDIRECT:
                result = PlayerWrapper.State.REDIRECT;
                break;

            case ERROR:
                result = State.ERROR;
                break;
        }

        return result;
    }



    /**
     * Both fields must change together: isSeekEnabled reads the wrapper's copy and reset reuses it
     * for a new Streamer.
     */
    public void setStreamType(StreamingConsts.StreamType streamType) {
        _streamType = streamType;
        _streamer.setStreamType(streamType);
    }

}
