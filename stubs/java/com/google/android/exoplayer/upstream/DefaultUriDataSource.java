// Stands in for ExoPlayer v1's DefaultUriDataSource: http(s) URIs are read with HttpURLConnection (a failing status throws "Response code: N"), file URIs and paths from disk.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource implements DataSource {

    private static final int MAX_REDIRECTS = 20;

    private final String mUserAgent;
    private final boolean mAllowCrossProtocolRedirects;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent, false);
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        this(context, bandwidthMeter, userAgent, false);
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent,
                                boolean allowCrossProtocolRedirects) {
        // The bandwidth meter is dropped, so no transfer is reported to it as the library's
        // sources do.
        mUserAgent = userAgent;
        mAllowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public InputStream open(String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || "file".equals(parsed.getScheme())) {
            return new FileInputStream(parsed.getPath());
        }
        // Asset and content URIs, which the library opens through their own sources, reach URL
        // here instead.
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", mUserAgent);
            int code = connection.getResponseCode();
            // HttpURLConnection follows redirects within a protocol itself; what reaches here changes protocol
            String location = connection.getHeaderField("Location");
            if (mAllowCrossProtocolRedirects && code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("Response code: " + code);
            }
            return connection.getInputStream();
        }
    }
}
