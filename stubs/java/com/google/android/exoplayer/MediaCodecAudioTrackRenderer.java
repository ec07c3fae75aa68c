// Stands in for ExoPlayer v1's MediaCodecAudioTrackRenderer (a renderer: no audio is decoded here; it hands the player its sample source).
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    final SampleSource mSource;

    /**
     * The selector is ignored here, whereas ExoPlayer picks the decoder with it.
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        mSource = source;
    }
}
