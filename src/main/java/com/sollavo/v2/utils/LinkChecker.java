package com.sollavo.v2.utils;

import android.os.AsyncTask;

import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background that a link answers (HTTP status below 400) and reports on the main thread.
 */
public class LinkChecker extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT_MS = 10000;

    private final String mUrl;
    private final ResponseListener mListener;

    public interface ResponseListener {
        void valid();

        void invalid();
    }

    public LinkChecker(String url, ResponseListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mUrl == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getResponseCode() < 400;
        } catch (IOException | ClassCastException e) {
            Logger.logE("LinkChecker: " + mUrl + " is not reachable: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isValid) {
        if (isValid) {
            mListener.valid();
        } else {
            mListener.invalid();
        }
    }
}
