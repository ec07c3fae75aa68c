// Stands in for ExoPlayer v1's ExoPlayer interface and its Factory (as ExoPlayerWrapper uses them).
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare(MediaCodecAudioTrackRenderer renderer);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    void stop();

    void release();

    long getCurrentPosition();

    long getDuration();

    void sendMessage(MediaCodecAudioTrackRenderer renderer, int messageType, Object message);

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {

        private Factory() {
        }

        /**
         * The three arguments are ignored here, while the library's player sizes its renderer
         * array and buffering thresholds from them.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl();
        }
    }
}
