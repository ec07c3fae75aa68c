package com.sollavo.core.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps on the device the msgID of the last push shown, so a repeated message is not shown twice.
 */
public class PushUtils {

    private static final String PREFERENCES_NAME = "push_utils";
    private static final String LAST_MESSAGE_ID_KEY = "last_message_id";

    public static String getLastMessageId(Context context) {
        return getPreferences(context).getString(LAST_MESSAGE_ID_KEY, "");
    }

    public static void setLastMessageId(Context context, String messageId) {
        getPreferences(context).edit().putString(LAST_MESSAGE_ID_KEY, messageId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
