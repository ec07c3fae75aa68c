// Stands in for ExoPlayer v1's HlsChunkSource: reads the segments of the media playlist (a master playlist's first variant) in order through the data source, reloading a live playlist for new segments.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class HlsChunkSource {

    private final DataSource mDataSource;
    private final HlsPlaylistParser mParser = new HlsPlaylistParser();
    private HlsPlaylist mPlaylist;
    private int mNextSequence;
    private InputStream mSegment;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist,
                          DefaultHlsTrackSelector trackSelector, DefaultBandwidthMeter bandwidthMeter,
                          PtsTimestampAdjusterProvider timestampAdjusterProvider,
                          long minBufferDurationToSwitchUpMs, long maxBufferDurationToSwitchDownMs) {
        // The track selector, bandwidth meter, timestamp adjuster and switch thresholds are
        // ignored, so no variant switching happens as in the library.
        mDataSource = dataSource;
        mPlaylist = playlist;
    }

    long prepare() throws IOException {
        if (!mPlaylist.mVariantUris.isEmpty()) {
            mPlaylist = load(mPlaylist.mVariantUris.get(0));
        }
        mNextSequence = mPlaylist.mMediaSequence;
        return mPlaylist.mLive ? -1 : mPlaylist.mDurationMs;
    }

    int read(byte[] buffer) throws IOException {
        while (true) {
            if (mSegment == null) {
                String segmentUri = nextSegmentUri();
                if (segmentUri == null) {
                    return -1;
                }
                mSegment = mDataSource.open(segmentUri);
            }
            int read = mSegment.read(buffer);
            if (read != -1) {
                return read;
            }
            release();
        }
    }

    void release() {
        if (mSegment != null) {
            try {
                mSegment.close();
            } catch (IOException ignored) {
            }
            mSegment = null;
        }
    }

    private String nextSegmentUri() throws IOException {
        while (mNextSequence >= mPlaylist.mMediaSequence + mPlaylist.mSegmentUris.size()) {
            if (!mPlaylist.mLive) {
                return null;
            }
            try {
                // as HLS clients do: wait half a target duration before reloading the playlist
                Thread.sleep(Math.max(1, mPlaylist.mTargetDurationSeconds) * 500L);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            mPlaylist = load(mPlaylist.mUri);
        }
        // A live window that has slid past the next segment is jumped to its start here, where the
        // library throws BehindLiveWindowException.
        mNextSequence = Math.max(mNextSequence, mPlaylist.mMediaSequence);
        return mPlaylist.mSegmentUris.get(mNextSequence++ - mPlaylist.mMediaSequence);
    }

    private HlsPlaylist load(String uri) throws IOException {
        InputStream input = mDataSource.open(uri);
        try {
            return mParser.parse(uri, input);
        } finally {
            input.close();
        }
    }
}
