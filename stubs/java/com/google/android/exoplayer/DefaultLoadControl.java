// Stands in for ExoPlayer v1's DefaultLoadControl (buffering policy; the stand-in player reads without one).
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(Allocator allocator) {
    }
}
