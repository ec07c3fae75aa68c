// Stands in for ExoPlayer v1's ExoPlaybackException: its message names the cause (e.g. "Response code: 429").
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
