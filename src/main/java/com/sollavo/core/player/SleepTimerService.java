/*
 * Handles the sleep timer's scheduled task through GcmNetworkManager: a task tagged "taskTimer"
 * resets the stored end and tick times to 0 and stops playback, and any other tag is ignored.
 */
package com.sollavo.core.player;

import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.sollavo.v2.common.PreferenceSettings;

public class SleepTimerService extends GcmTaskService {
    private static final String TAG = SleepTimerService.class.getSimpleName();
    @Override
    public int onRunTask(TaskParams taskParams) {
        switch (taskParams.getTag()) {
            case "taskTimer": {
                Log.d(TAG, "onRunTask from SleepTimerManager");
                PreferenceSettings.getInstance().writeEndTimerTime(0);
                PreferenceSettings.getInstance().writeTickTime(0);
                PlaybackServiceHelper.stop(this);
                break;
            }
            default: {

                break;
            }
        }

        // Success is returned for every tag, so the task is not rescheduled.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
