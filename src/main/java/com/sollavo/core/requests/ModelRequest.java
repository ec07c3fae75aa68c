/*
 * Base for every call to the station server. A subclass names the endpoint and supplies JSON
 * arguments, and send POSTs them as UTF-8 JSON to the server URL followed by the request type, on
 * a shared thread pool. The reply is read and parsed into a model by the subclass. Success or
 * failure then reaches the ResponseHandler on the main thread. Arguments are built once and cached
 * in _params, and copyFresh is the way to get a request whose arguments are read again.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.SollavoThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ModelRequest {

    /* Constants: */
    private static final String SERVER_URL_PROPERTY = "sollavo.station.url";
    /**
     * When _sourceValue is set, it is added to the arguments under this key.
     */
    private static final String SOURCE_KEY = "source";
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * A cached pool shared by all requests: threads are created as needed and idle ones are
     * reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new SollavoThreadFactory("ModelRequest"));

    /* Fields: */
    public String _sourceValue;
    /**
     * Built on the first send and reused afterwards, so sending the same object again posts the
     * same arguments even if their source data has changed.
     */
    protected JSONObject _params;
    private ResponseHandler _handler;

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);
        void onFailure(ModelRequest request, Throwable error, String content);
    }

    public abstract ModelRequest copyFresh();
    protected abstract String getRequestType();
    protected abstract JSONObject getRequestArguments();
    public abstract Model createModel(JSONObject jsonObject) throws JSONException;

    /* Methods: */

    public void setHandler(ResponseHandler handler) {
        _handler = handler;
    }

    // The station server's address: the "sollavo.station.url" property, else the station_server_url string.
    private static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        if (url == null) {
            url = SollavoApplication.getAppContext().getString(R.string.station_server_url);
        }
        // Makes sure exactly one slash separates the base from the request type: a base ending in
        // "api" becomes "api/", and then "api/currentShow".
        return url.endsWith("/") ? url : url + "/";
    }

    private JSONObject getParams() throws JSONException {
        // getRequestArguments runs only once per object, and source is then put into the very
        // object it returned.
        if (_params == null) {
            _params = getRequestArguments();
            if (_sourceValue != null) {
                _params.put(SOURCE_KEY, _sourceValue);
            }
        }
        return _params;
    }

    public void send() {
        // Created here so that results are always posted to the main looper, whichever thread
        // called send.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String url;
        final String body;
        try {
            url = getServerUrl() + getRequestType();
            body = getParams().toString();
        } catch (JSONException ex) {
            deliver(mainHandler, null, ex, null);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String content = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    // Enabling output makes HttpURLConnection send the body as a POST.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    // Statuses of 400 and above are read from the error stream, so their body can
                    // still reach onFailure as content.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // getErrorStream can return null when there is no body, and content then stays
                    // null.
                    content = in != null ? readAll(in) : null;
                    if (status >= 400) {
                        throw new IOException("Station server answered " + status + " to " + getRequestType());
                    }
                    // A null model from createModel still counts as success. A body that is not a
                    // JSON object raises JSONException and goes to onFailure together with the raw
                    // content.
                    deliver(mainHandler, createModel(new JSONObject(content)), null, content);
                } catch (IOException | JSONException | RuntimeException ex) {
                    Logger.logE("ModelRequest " + getRequestType() + " failed", ex);
                    deliver(mainHandler, null, ex, content);
                } finally {
                    if (connection != null) {
                        // The connection is disconnected on success and on failure alike.
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private void deliver(Handler mainHandler, final Model model, final Throwable error, final String content) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // _handler is read when the posted task runs, not when send was called, so a
                // handler set or replaced after send is the one used. With no handler, the result
                // is dropped.
                if (_handler == null) {
                    return;
                }
                if (error == null) {
                    _handler.onSuccess(ModelRequest.this, model);
                } else {
                    _handler.onFailure(ModelRequest.this, error, content);
                }
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // The bytes are collected first and decoded once, so a multibyte UTF-8 character split
        // across two 8192-byte reads is not broken.
        return bytes.toString("UTF-8");
    }
}
