// Stands in for ExoPlayer v1's HLS playlist: a master playlist's variant URIs, or a media playlist's segment URIs (absolute).
package com.google.android.exoplayer.hls;

import java.util.ArrayList;
import java.util.List;

public class HlsPlaylist {

    final String mUri;
    final List<String> mVariantUris = new ArrayList<String>();
    final List<String> mSegmentUris = new ArrayList<String>();
    long mDurationMs;
    int mMediaSequence;
    int mTargetDurationSeconds;
    // a live playlist has no #EXT-X-ENDLIST and grows
    boolean mLive = true;

    HlsPlaylist(String uri) {
        mUri = uri;
    }
}
