/*
 * Each start call runs the resolution on a new thread, with one HTTP request per hop, and posts
 * the result back to the thread that called start. The handler hears about each hop and can stop
 * the chain early. cancel stops further hops and keeps OnFinished from being called.
 */
package com.sollavo.core.utils;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Follows the HTTP redirects of a URI on its own thread and reports the final URI (null on failure)
public class RedirectResolver {

    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MILLIS = 15000;

    public interface OnRedirectHandler {
        void OnRedirect(Uri fromURI, Uri toURI, int count);

        boolean shouldFollow(Uri targetURI);

        void OnFinished(Uri targetURI);
    }

    private final Uri _uri;
    private OnRedirectHandler _handler;
    /**
     * Volatile because it is written on the caller's thread and read on the worker thread.
     */
    private volatile boolean _cancelled;

    public RedirectResolver(Uri uri) {
        _uri = uri;
    }

    public void setOnRedirectHandler(OnRedirectHandler handler) {
        _handler = handler;
    }

    public void start() {
        // The Handler is bound to the calling thread's Looper, so start must run on a thread that
        // has one, such as the main thread. OnFinished then runs on that thread.
        final Handler callbackHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri target = resolve();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked on the callback thread, so a cancel made after the
                        // result was posted still suppresses the callback.
                        if (!_cancelled && _handler != null) {
                            _handler.OnFinished(target);
                        }
                    }
                });
            }
        }, "RedirectResolver").start();
    }

    public void cancel() {
        _cancelled = true;
    }

    private Uri resolve() {
        Uri current = _uri;
        try {
            // The loop makes at most MAX_REDIRECTS hops. After the tenth, the last target is
            // returned without being requested. A cancel ends the loop between hops and returns
            // the current address.
            for (int count = 1; count <= MAX_REDIRECTS && !_cancelled; count++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(current.toString()).openConnection();
                // Redirects are followed by hand so that each hop can be reported to the handler
                // and vetoed.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code;
                String location;
                try {
                    code = connection.getResponseCode();
                    location = connection.getHeaderField("Location");
                } finally {
                    // Only the status and the Location header are needed, so the connection is
                    // closed before the next step is chosen.
                    connection.disconnect();
                }
                // A status outside 300–399, or a 3xx with no Location, ends the chain at current.
                // For example, a 200 returns the current address, while a 302 with a Location
                // moves on to the next hop.
                if (code < 300 || code >= 400 || location == null) {
                    return current;
                }
                // A relative Location such as "/next" is resolved against the current address
                // before it is parsed into a Uri.
                Uri next = Uri.parse(new URL(new URL(current.toString()), location).toString());
                if (_handler != null) {
                    // The handler's OnRedirect and shouldFollow run on the worker thread, not on
                    // the callback thread. With no handler set, every redirect is followed.
                    _handler.OnRedirect(current, next, count);
                    if (!_handler.shouldFollow(next)) {
                        return current;
                    }
                }
                current = next;
            }
            return current;
        } catch (IOException e) {
            Logger.logE("Failed to resolve redirects of " + _uri, e);
            // A malformed URL is also an IOException, so it ends with null as well.
            return null;
        }
    }
}
