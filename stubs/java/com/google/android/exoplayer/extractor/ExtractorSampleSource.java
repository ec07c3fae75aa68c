// Stands in for ExoPlayer v1's ExtractorSampleSource: the media at a URI, read through the data source (its duration is unknown: nothing is decoded here).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class ExtractorSampleSource implements SampleSource {

    private final Uri mUri;
    private final DataSource mDataSource;
    private InputStream mInput;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        mUri = uri;
        mDataSource = dataSource;
    }

    @Override
    public long prepare() throws IOException {
        mInput = mDataSource.open(mUri.toString());
        return -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mInput.read(buffer);
    }

    @Override
    public void release() {
        if (mInput != null) {
            try {
                mInput.close();
            } catch (IOException ignored) {
            }
            mInput = null;
        }
    }
}
