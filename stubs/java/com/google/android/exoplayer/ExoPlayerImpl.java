// Stands in for ExoPlayer v1's player: no audio is played; a thread reads the renderer's media through its data source (READY at the first data, ENDED once it is all read and the position reached its duration, or else the time read, onPlayerError when it can't be read); listeners are called on the main thread.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    /**
     * Listeners are always reached through the main looper here, whereas the library posts them to
     * the looper of the thread that created the player.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
    private volatile Loader mLoader;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private boolean mSourceEnded;
    private long mDurationMs = -1;
    private long mPositionMs;
    // elapsedRealtime at which the position last started running; -1 while it stands
    private long mClockStartMs = -1;

    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            if (!mSourceEnded) {
                return;
            }
            long remainingMs = mDurationMs < 0 ? 0 : mDurationMs - getCurrentPosition();
            if (remainingMs > 0) {
                mHandler.postDelayed(this, remainingMs);
            } else {
                holdPosition();
                setState(STATE_ENDED);
            }
        }
    };

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void prepare(MediaCodecAudioTrackRenderer renderer) {
        cancelLoader();
        holdPosition();
        mSourceEnded = false;
        mDurationMs = -1;
        mLoader = new Loader(renderer.mSource);
        setState(STATE_BUFFERING);
        mLoader.start();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        mPlayWhenReady = playWhenReady;
        runClock();
        notifyState();
        // The commit is posted at once, whereas the library reports it only after its playback
        // thread has applied the change.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void seekTo(long positionMs) {
        // Only the position clock moves and the state stays as it is, while the read goes on where
        // it was; the library instead goes to BUFFERING and loads from the new position.
        holdPosition();
        mPositionMs = positionMs;
        runClock();
    }

    @Override
    public void stop() {
        cancelLoader();
        holdPosition();
        setState(STATE_IDLE);
    }

    // ExoPlayerWrapper calls this from a thread of its own
    @Override
    public void release() {
        cancelLoader();
        // The loader thread is only signalled to stop and is not waited for, whereas the library's
        // release blocks until its playback thread has quit.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public long getCurrentPosition() {
        long positionMs = mClockStartMs < 0 ? mPositionMs : mPositionMs + SystemClock.elapsedRealtime() - mClockStartMs;
        return mDurationMs < 0 ? positionMs : Math.min(positionMs, mDurationMs);
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    // The only message sent is the volume, and no audio is played here.
    @Override
    public void sendMessage(MediaCodecAudioTrackRenderer renderer, int messageType, Object message) {
    }

    private void holdPosition() {
        mPositionMs = getCurrentPosition();
        mClockStartMs = -1;
        mHandler.removeCallbacks(mEndCheck);
    }

    private void runClock() {
        if (mState == STATE_READY && mPlayWhenReady) {
            if (mClockStartMs < 0) {
                mClockStartMs = SystemClock.elapsedRealtime();
            }
            mHandler.removeCallbacks(mEndCheck);
            mEndCheck.run();
        }
    }

    private void setState(int state) {
        mState = state;
        notifyState();
    }

    private void notifyState() {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void cancelLoader() {
        Loader loader = mLoader;
        mLoader = null;
        if (loader != null) {
            loader.cancel();
        }
    }

    private final class Loader extends Thread {

        private final SampleSource mSource;
        private volatile boolean mCanceled;

        Loader(SampleSource source) {
            mSource = source;
        }

        void cancel() {
            mCanceled = true;
            interrupt();
        }

        @Override
        public void run() {
            try {
                final long durationMs = mSource.prepare();
                int read = mSource.read(new byte[16 * 1024]);
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mDurationMs = durationMs;
                        setState(STATE_READY);
                        runClock();
                    }
                });
                byte[] buffer = new byte[16 * 1024];
                while (read != -1 && !mCanceled) {
                    read = mSource.read(buffer);
                }
                final long readMs = mSource.getReadMs();
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mSourceEnded = true;
                        mDurationMs = mDurationMs < 0 ? readMs : mDurationMs;
                        runClock();
                    }
                });
            } catch (final IOException e) {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoader = null;
                        holdPosition();
                        setState(STATE_IDLE);
                        for (Listener listener : mListeners) {
                            listener.onPlayerError(new ExoPlaybackException(e));
                        }
                    }
                });
            } finally {
                mSource.release();
            }
        }

        // Runs on the main thread unless this read has been canceled meanwhile.
        private void onMainThread(final Runnable runnable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCanceled && mLoader == Loader.this) {
                        runnable.run();
                    }
                }
            });
        }
    }
}
