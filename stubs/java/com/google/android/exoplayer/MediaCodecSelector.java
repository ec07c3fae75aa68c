// Stands in for ExoPlayer v1's MediaCodecSelector (no codec is selected: nothing is decoded here).
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
