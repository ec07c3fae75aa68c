// Stands in for ExoPlayer v1's SampleSource: media read through a data source (prepare gives the duration in ms, -1 when unknown; read gives -1 at the end; getReadMs gives the media's time read so far, -1 when unknown).
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    long prepare() throws IOException;

    int read(byte[] buffer) throws IOException;

    long getReadMs();

    void release();
}
