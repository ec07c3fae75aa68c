// Stands in for ExoPlayer v1's ManifestFetcher: singleLoad reads the manifest through the data source on a thread of its own, parses it and calls back on the given looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class ManifestFetcher<T> {

    private final String mUri;
    private final DataSource mDataSource;
    private final HlsPlaylistParser mParser;

    public ManifestFetcher(String uri, DataSource dataSource, HlsPlaylistParser parser) {
        mUri = uri;
        mDataSource = dataSource;
        mParser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    InputStream input = mDataSource.open(mUri);
                    final T manifest;
                    try {
                        // Only an HLS playlist parser is taken here, so T has to match what it
                        // returns, while the library accepts any manifest parser for T.
                        manifest = (T) mParser.parse(mUri, input);
                    } finally {
                        input.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }).start();
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }
}
