/*
 * Re-arms the saved wake-up alarm when this receiver fires, and does nothing unless one exists. An
 * empty repeat-day list uses the plain setup, while any repeat days take the after-boot path.
 */
package com.sollavo.core.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

public class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceSettings.getInstance().isAlarmExists()) {
            if (PreferenceSettings.getInstance().getRepeatAlarmDays().size() == 0) {
                AlarmWakeUpManager.getInstance().setupAlarm();
            } else {
                AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
            }
        }
    }
}
