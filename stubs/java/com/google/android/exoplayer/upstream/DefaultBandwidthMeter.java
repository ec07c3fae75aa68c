// Stands in for ExoPlayer v1's DefaultBandwidthMeter (nothing adapts to the bandwidth here).
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter {
}
