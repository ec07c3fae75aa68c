// Stands in for ExoPlayer v1's PtsTimestampAdjusterProvider (no timestamps are adjusted: nothing is decoded here).
package com.google.android.exoplayer.hls;

public class PtsTimestampAdjusterProvider {
}
