/*
 * Registers the device with Google Cloud Messaging on a background thread. When the returned token
 * differs from the one the station server already holds, it posts the token as a registerPush
 * request through ModelRequest. The outcome of that request is only logged.
 */
package com.sollavo.core.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Registers the device with GCM for the station's sender id and hands a new token to the station server.
 */
public class GcmRegisterUtils {

    private final Context mContext;

    public GcmRegisterUtils(Context context) {
        // The application context is stored rather than the caller's, so the registration thread
        // holds on to no shorter-lived Context.
        mContext = context.getApplicationContext();
    }

    /**
     * @param regId    the token the station server holds for this device
     * @param senderId the station's GCM sender id
     */
    public void checkGcm(final String regId, final String senderId) {
        // With no sender id there is nothing to register for, so nothing is started.
        if (TextUtils.isEmpty(senderId)) {
            return;
        }
        // register performs blocking network work, so it runs on its own named thread instead of
        // the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = GoogleCloudMessaging.getInstance(mContext).register(senderId);
                    // An empty token, or one equal to regId, means the server is already up to
                    // date. A null regId never equals the token, so a send always follows.
                    if (!TextUtils.isEmpty(token) && !token.equals(regId)) {
                        sendToken(token);
                    }
                } catch (IOException ex) {
                    // A failed registration is only logged; nothing here retries it.
                    Logger.logE("GCM registration failed", ex);
                }
            }
        }, "GcmRegister").start();
    }

    private void sendToken(String token) {
        PushTokenRequest request = new PushTokenRequest(token);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                Logger.logD("GCM token handed to the station server");
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logE("GCM token not accepted by the station server", error);
            }
        });
        // send returns at once, and the handler runs later on the main thread.
        request.send();
    }

    /** Hands the device's GCM token to the station server (request "registerPush"). */
    private static class PushTokenRequest extends ModelRequest {
        /**
         * Sent as the only argument, e.g. {"regId": token}, plus "source" when _sourceValue is
         * set.
         */
        private static final String REG_ID_KEY = "regId";
        private final String _token;

        PushTokenRequest(String token) {
            _token = token;
        }

        @Override
        public ModelRequest copyFresh() {
            return new PushTokenRequest(_token);
        }

        @Override
        protected String getRequestType() {
            return "registerPush";
        }

        @Override
        protected JSONObject getRequestArguments() {
            JSONObject args = new JSONObject();
            try {
                args.put(REG_ID_KEY, _token);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return args;
        }

        @Override
        public Model createModel(JSONObject jsonObject) throws JSONException {
            // The reply carries nothing this request needs, so no model is built and onSuccess
            // receives null.
            return null;
        }
    }
}
