// Stands in for ExoPlayer v1's DefaultHlsTrackSelector (the chunk source takes a master playlist's first variant).
package com.google.android.exoplayer.hls;

import android.content.Context;

public class DefaultHlsTrackSelector {

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }
}
