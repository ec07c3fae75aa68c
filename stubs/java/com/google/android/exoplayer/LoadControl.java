// Stands in for ExoPlayer v1's LoadControl (buffering policy; the stand-in player reads without one).
package com.google.android.exoplayer;

public interface LoadControl {
}
