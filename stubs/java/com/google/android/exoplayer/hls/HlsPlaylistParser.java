// Stands in for ExoPlayer v1's HlsPlaylistParser: parses an m3u8 playlist (variant streams; segments, their #EXTINF durations, media sequence, target duration, end list).
package com.google.android.exoplayer.hls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

public class HlsPlaylistParser {

    public HlsPlaylist parse(String uri, InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        HlsPlaylist playlist = new HlsPlaylist(uri);
        boolean nextIsVariant = false;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only each variant's URI is kept. This stub drops the #EXT-X-STREAM-INF
                // attributes such as BANDWIDTH, CODECS and RESOLUTION, and it ignores #EXT-X-KEY.
                // ExoPlayer's parser reads these into variant formats and segment encryption data.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    nextIsVariant = true;
                } else if (line.startsWith("#EXTINF:")) {
                    playlist.mDurationMs += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    playlist.mMediaSequence = Integer.parseInt(line.substring(22));
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    playlist.mTargetDurationSeconds = Integer.parseInt(line.substring(22));
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    playlist.mLive = false;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String absolute = URI.create(uri).resolve(line).toString();
                    (nextIsVariant ? playlist.mVariantUris : playlist.mSegmentUris).add(absolute);
                    nextIsVariant = false;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed HLS playlist " + uri + ": " + e.getMessage(), e);
        }
        return playlist;
    }
}
