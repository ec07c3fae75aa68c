/*
 * Receives GCM intents handed over by GcmBroadcastReceiver and reads the JSON payload from the
 * "message" or "default" extra. When the stored client features allow push, it turns the payload
 * into a single system notification. A message whose msgID equals the last stored one is logged
 * and dropped; otherwise it is shown and its id is stored through PushUtils. Tapping the
 * notification opens the app's launch activity, with the page and optional link packed as JSON for
 * SplashActivity. The wake lock is released after handling on every path, including when extras
 * are empty.
 */
package com.sollavo.core.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.activities.SplashActivity;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Every push notification uses this one fixed id, so a newer push replaces the one already
     * shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        final String messageType = gcm.getMessageType(intent);

        Log.d(TAG, "Message type received: " + messageType);

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle

            // Only regular messages are handled; send errors and deleted notices are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handlePush(extras);
            }

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The "message" extra wins, and "default" is read only when "message" is missing or empty;
     * nothing happens if both are empty.
     */
    private void handlePush(final Bundle extras) {
        Log.d(TAG, "Received bundle: " + extras);
        String content = extras.getString("message");
        if (TextUtils.isEmpty(content)) {
            content = extras.getString("default");
        }
        if (!TextUtils.isEmpty(content)) {
            handleContent(content);
        }
    }

    /**
     * Push must be enabled in the stored client features; with no features loaded, the message is
     * only logged and discarded.
     */
    private void handleContent(final String content) {
        try {
            final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeatures != null && clientFeatures.isPushEnabled()) {
                Log.d(TAG, "enabled=" + clientFeatures.isPushEnabled());
                try {
                    // Malformed JSON throws here and is caught below, so a bad payload shows
                    // nothing and leaves the last message id unchanged.
                    JSONObject jsonObject = new JSONObject(content);

                    // Repeated messages are detected by msgID.
                    String msgID = jsonObject.optString("msgID");
                    jsonObject.optString("topicID");
                    String shortText = jsonObject.optString("title");
                    String longText = jsonObject.optString("text");
                    String page = jsonObject.optString("page");
                    String webLink = jsonObject.optString("link");

                    // The id is stored only after the notification is posted, so a message that
                    // failed to display can still be shown if it arrives again.
                    final String lastMsgID = PushUtils.getLastMessageId(this);
                    if (!lastMsgID.equals(msgID)) {
                        showPushNotification(shortText, longText, page, webLink);
                        PushUtils.setLastMessageId(this, msgID);
                    } else {
                        Log.d(TAG, "Message repeat of: " + lastMsgID);
                    }

                } catch (Exception ex) {
                    Log.d(TAG, "EX: " + ex);
                }
            } else {
                boolean isEnabled = clientFeatures != null && clientFeatures.isPushEnabled();
                Log.d(TAG, "enabled=" + isEnabled);
                Log.d(TAG, "User is null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void showPushNotification(String shortText, String longText, String page, String link) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = createPushNotification(shortText, longText, page, link);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public Notification createPushNotification(String shortText, String longText, String page, String link) {
        // The launcher activity of this package is started, and CLEAR_TOP closes any activities
        // above an existing instance of it in the task.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject openJson = new JSONObject();
        try {
            openJson.put("page", page);
            // The page key is always written, even when empty, while the link key is added only
            // for a non-empty link; for example, page "home" with no link gives {"page":"home"}.
            if (link != null && !TextUtils.isEmpty(link)) {
                openJson.put("link", link);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra(SplashActivity.NOTIFICATION_PARAMS_KEY, openJson.toString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so the notification opens with the latest push's page and link.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                      .setSmallIcon(R.drawable.ic_notification)
                      .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                      .setDefaults(Notification.DEFAULT_SOUND)
                      .setContentTitle(shortText)
                      .setContentText(longText)
                      .setStyle(new NotificationCompat.BigTextStyle().bigText(longText))
                      .setAutoCancel(true)
                      .setContentIntent(pendingIntent);

        return builder.build();
    }

}
