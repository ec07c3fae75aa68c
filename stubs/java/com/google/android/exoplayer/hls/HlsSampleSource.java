// Stands in for ExoPlayer v1's HlsSampleSource: the media its chunk source reads.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public class HlsSampleSource implements SampleSource {

    private final HlsChunkSource mChunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        // The load control and buffer size are ignored, so reads run without the library's
        // buffering limits.
        mChunkSource = chunkSource;
    }

    @Override
    public long prepare() throws IOException {
        return mChunkSource.prepare();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mChunkSource.read(buffer);
    }

    @Override
    public long getReadMs() {
        return -1;
    }

    @Override
    public void release() {
        mChunkSource.release();
    }
}
