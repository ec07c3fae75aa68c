// Stands in for ExoPlayer v1's Allocator (buffer memory; the stand-in player reads into buffers of its own).
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
