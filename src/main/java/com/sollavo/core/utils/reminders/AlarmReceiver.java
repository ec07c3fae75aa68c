/*
 * Handles alarm broadcasts in one of two ways, chosen by the IS_REMINDER_ALARM extra. Reminders
 * scheduled by AlarmManagerWrapper carry that flag along with a title and message. They become a
 * notification that opens SplashActivity when tapped. Any other alarm takes a wake lock and starts
 * AlarmActivity in a new task.
 */
package com.sollavo.core.utils.reminders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.WakeLocker;
import com.bralevio.v2.rc.R;

/**
 * Receives an alarm signal and either posts a reminder notification or launches the
 * alarm activity.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e("AlarmWakeUpManager", "AlarmReceiver.onReceive has been called");
        // The flag defaults to false, so an intent without the extra takes the alarm activity
        // branch.
        boolean isReminderAlarm = intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false);
        if (isReminderAlarm) {
            String title = intent.getStringExtra(AlarmIntent.TITLE_KEY);
            String message = intent.getStringExtra(AlarmIntent.MESSAGE_KEY);
            Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message));
            Intent splashIntent = new Intent(context, SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 with no flags returns the existing matching PendingIntent if there is
            // one, so every reminder notification shares it.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, splashIntent, 0);
            Notification notice = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification)
                                      .setTicker(title)
                                      .setContentTitle(title)
                                      .setContentText(message)
                                      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                      .setAutoCancel(true)
                                      .setContentIntent(pIntent).build();
            // Post the notification:
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Because the id is fixed at 0, a new reminder replaces any reminder notification
            // still showing.
            notificationManager.notify(0, notice);
        } else {
            Log.e("AlarmReseiver", "now should launch the alarm activity");
            // The wake lock is taken before the activity starts, and this receiver does not
            // release it.
            WakeLocker.getInstance().acquire(context);
            Intent alarmActivityIntent = new Intent(context, AlarmActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity.
            alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alarmActivityIntent);
        }
    }
}
