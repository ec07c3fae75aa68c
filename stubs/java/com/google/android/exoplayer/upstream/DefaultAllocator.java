// Stands in for ExoPlayer v1's DefaultAllocator (buffer memory; the stand-in player reads into buffers of its own).
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
