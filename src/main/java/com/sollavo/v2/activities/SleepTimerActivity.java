/*
 * Lets the user pick a sleep-timer length, start, restart or stop the timer, and shows a live
 * countdown while it runs. The chosen minutes are saved in PreferenceSettings. Switching on
 * computes and stores the end time, starts SleepTimerManager, and starts a local SleepTimer whose
 * tick and finish callbacks post Messages to a static Handler that updates the countdown and the
 * switch. onResume asks SleepTimerManager for the remaining time so that a running timer is shown
 * again, and onStop cancels only the local counter. isTimerAlreadyEnabled keeps switch changes
 * made in code from starting a second timer.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.SleepTimer;
import com.sollavo.v2.utils.SleepTimerManager;
import com.sollavo.v2.view.TimerDurationDialog;
import com.bralevio.v2.rc.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class SleepTimerActivity extends TrackableActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SleepTimer.OnTimerListener, TimerDurationDialog.OnGetItemListener {
    public static final String TAG = "SleepTimerActivity";
    public static final String TIMER_DURATION_KEY = "timer_duration";
    private static final String IS_TIMER_ENABLED = "is_timer_enabled";
    private static final String TIME = "time";

    /**
     * Static so the timer callbacks can post to it. It is replaced on every onCreate and holds the
     * activity only weakly through HandlerRefresher.
     */
    private static Handler UIRefresher;

    Switch timerEnabler;

    private SleepTimer mTimerCounter;
    private TextView timer;
    private TextView totalDuration;

    private String mTimerSummaryFormat;
    /**
     * True while a countdown is known to be running. onTimerSwitch(true) starts a new timer only
     * when this is false, so the reset button clears it first to force a restart.
     */
    private boolean isTimerAlreadyEnabled;

    ImageView totalDurationImg;

    private TextView stopTitle;
    private TextView timerDurationTitle;
    private TextView resetTimer;
    private LinearLayout totalDurationContainer;
    private TextView switcherTitle;

    /**
     * Timer length in minutes, 30 until onCreate loads the saved value. getTagValue maps it to the
     * duration dialog's item index.
     */
    int timerDuration = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep_timer);

        mTimerSummaryFormat = "%1$s";

        timerDuration = PreferenceSettings.getInstance().getTimerDuration();

        // Builds a localisation key from the minutes, e.g. 45 gives "::radio_45_text", so the
        // summary shows the caption of the matching radio button.
        String time = "::radio_" + timerDuration + "_text";
        String caption = LocaleUtils.getInstance().getString(time);

        initControls();

        // Runs after initControls, so this caption overrides the layout text that getLocalisation
        // has just localised.
        totalDuration.setText(caption);

        UIRefresher = new HandlerRefresher(this);
    }

    @Override
    protected boolean shouldInflateMenu() {
        return false;
    }

    /**
     * Applies timer Messages on the thread that created it in onCreate. When IS_TIMER_ENABLED is
     * true it shows the TIME string in the countdown view; in both cases it records the state and
     * sets the switch to match. The WeakReference lets the activity be collected while messages
     * are still queued, and a message that arrives after that is dropped.
     */
    static class HandlerRefresher extends Handler {

        private final WeakReference<SleepTimerActivity> sleepActivity;

        HandlerRefresher(SleepTimerActivity activity){
            sleepActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SleepTimerActivity activity = sleepActivity.get();
            boolean isTimerEnabled = msg.getData().getBoolean(IS_TIMER_ENABLED);
            if (activity != null) {
                if (isTimerEnabled) {
                    activity.timer.setText(String.format(activity.mTimerSummaryFormat, msg.getData().getString(TIME)));
                }
                // Set before setChecked, so the listener fired by setChecked(true) sees the timer
                // as running and starts nothing new. On finish, false lets onTimerSwitch(false)
                // stop the manager and clear the end time if the switch was on.
                activity.isTimerAlreadyEnabled = isTimerEnabled;
                activity.timerEnabler.setChecked(isTimerEnabled);
            }
        }
    }

    private void initControls() {

        // Text aligns to the reading side: right for RTL locales, left otherwise, and always
        // centred vertically.
        int gravity = Gravity.CENTER_VERTICAL | (LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT);

        this.timerEnabler = (Switch) findViewById(R.id.switch_on_off_timer);
        this.timerEnabler.setOnCheckedChangeListener(this);

        this.resetTimer = (TextView) findViewById(R.id.timer_reset_duration);
        this.resetTimer.setOnClickListener(this);

        this.timer = (TextView) findViewById(R.id.show_timer);

        this.stopTitle = (TextView) findViewById(R.id.timer_stop_title);

        this.timerDurationTitle = (TextView) findViewById(R.id.text_duration);
        this.timerDurationTitle.setGravity(gravity);

        this.totalDuration = (TextView) findViewById(R.id.timer_duration_title);
        this.totalDuration.setGravity(gravity);

        // The tag holds the duration dialog's selected index. onClick passes it to the dialog and
        // onGetItem updates it.
        totalDuration.setTag(getTagValue());

        this.totalDurationContainer = (LinearLayout) findViewById(R.id.text_duration_container);
        this.totalDurationContainer.setOnClickListener(this);

        totalDurationImg = (ImageView) findViewById(R.id.total_duration_image);

        int iconRes = LocaleUtils.getInstance().isRtlLocale() ? R.drawable.ic_drawer_chevron : R.drawable.ic_drawer_chevron_rotate;

        totalDurationImg.setImageResource(iconRes);

        switcherTitle = (TextView) findViewById(R.id.sleep_timer_switcher_title);
        switcherTitle.setGravity(gravity);

        getLocalisation();
    }

    /**
     * Maps minutes to an item index in steps of two, e.g. 45 gives 4. Any value outside the six
     * cases falls back to 2, the same index as 30.
     */
    private int getTagValue() {
        int tag = 2;

        switch (timerDuration) {
            case 15:
                tag = 0;
                break;
            case 30:
                tag = 2;
                break;
            case 45:
                tag = 4;
                break;
            case 60:
                tag = 6;
                break;
            case 90:
                tag = 8;
                break;
            case 120:
                tag = 10;
                break;
        }

        return tag;

    }

    /**
     * Treats each view's layout text as a key and replaces it with the string LocaleUtils returns
     * for it, so it must run after every view has been found.
     */
    private void getLocalisation() {
        this.resetTimer.setText(LocaleUtils.getInstance().getString(this.resetTimer.getText()));
        this.timer.setText(LocaleUtils.getInstance().getString(this.timer.getText()));
        this.stopTitle.setText(LocaleUtils.getInstance().getString(this.stopTitle.getText()));

        this.timerDurationTitle.setText(LocaleUtils.getInstance().getString(this.timerDurationTitle.getText()));
        this.totalDuration.setText(LocaleUtils.getInstance().getString(this.totalDuration.getText()));
        this.switcherTitle.setText(LocaleUtils.getInstance().getString(this.switcherTitle.getText()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A nonzero remaining time means a timer outlived this screen, so the countdown restarts
        // from that time and its ticks re-check the switch through the handler.
        long sleepTime = SleepTimerManager.getInstance().getRemainingTime();

        Log.e(TAG, "OnResume: Left time: " + sleepTime);

        if (sleepTime != 0) {
            startTimerCount(sleepTime);
        } else {
            // With no timer running, the duration picker is shown and the countdown controls are
            // hidden.
            timerEnabler.setChecked(false);
            setControllVisivility(false);
        }
    }

    @Override
    protected void onStop() {
        // Only the on-screen countdown stops here. SleepTimerManager is not stopped, and onResume
        // reads its remaining time again.
        if (mTimerCounter != null) {
            mTimerCounter.cancel();
        }
        super.onStop();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();

        final String title = LocaleUtils.getInstance().getString(R.string.sleep_timer_title);

        setToolbarTitle(title);
    }

    /**
     * Handles clicks on the six duration radio buttons; an unknown id keeps the current minutes.
     * The choice is saved at once, and the button's own caption becomes the summary text.
     */
    public void onTimerMinutesClick(View view) {

        int minutes = timerDuration;

        switch (view.getId()) {
            case R.id.radio_15:
                minutes = 15;
                break;

            case R.id.radio_30:
                minutes = 30;
                break;

            case R.id.radio_45:
                minutes = 45;
                break;

            case R.id.radio_60:
                minutes = 60;
                break;

            case R.id.radio_90:
                minutes = 90;
                break;
            case R.id.radio_120:
                minutes = 120;
                break;
        }

        timerDuration = minutes;
        PreferenceSettings.getInstance().setTimerDuration(timerDuration);

        totalDuration.setText(((RadioButton) view).getText());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.e(TAG, "Called checked change " + isChecked);

        // If the manager still has time left, the check came from an existing timer, so
        // onTimerSwitch must not start another one.
        if (isChecked) {
            long time = SleepTimerManager.getInstance().getRemainingTime();
            if (time > 0) {
                isTimerAlreadyEnabled = true;
            }
        }

        onTimerSwitch(isChecked);
    }

    private void onTimerSwitch(boolean isChecked) {
        if (isChecked) {
            if (!isTimerAlreadyEnabled) {
                // The length comes from timerDuration, e.g. 30 minutes gives 1,800,000 ms, and the
                // stored end time is now plus that amount.
                long time = parseTime(timerDuration);

                long endTime = System.currentTimeMillis() + time;

                PreferenceSettings.getInstance().writeEndTimerTime(endTime);

                Log.e(TAG, "Start new timer with time " + time);

                // SleepTimerManager receives the length here, while startTimerCount only drives
                // the countdown shown on this screen.
                SleepTimerManager.getInstance().start(this, time);
                startTimerCount(time);

                isTimerAlreadyEnabled = true;

            }
        } else {
            // Turning off cancels the countdown, writes 0 as the end time and stops the manager.
            if (mTimerCounter != null) {
                mTimerCounter.cancel();
            }
            PreferenceSettings.getInstance().writeEndTimerTime(0L);
            isTimerAlreadyEnabled = false;
            SleepTimerManager.getInstance().stop(this);
        }

        setControllVisivility(isChecked);
    }

    /**
     * While on, the duration picker is hidden and the countdown, its title and the reset link are
     * shown; while off, the reverse.
     */
    private void setControllVisivility(boolean isChecked) {
        if (isChecked) {
            totalDurationContainer.setVisibility(View.GONE);
            timerDurationTitle.setVisibility(View.GONE);
            resetTimer.setVisibility(View.VISIBLE);
            timer.setVisibility(View.VISIBLE);
            stopTitle.setVisibility(View.VISIBLE);
        } else {
            totalDurationContainer.setVisibility(View.VISIBLE);
            timerDurationTitle.setVisibility(View.VISIBLE);
            resetTimer.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);
            stopTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Any previous counter is cancelled first so that an older SleepTimer does not keep posting
     * ticks alongside the new one.
     */
    private void startTimerCount(long time) {
        if (mTimerCounter != null) {
            mTimerCounter.cancel();
        }
        mTimerCounter = new SleepTimer(time, this);
        mTimerCounter.start();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_duration_container:

                TimerDurationDialog dialog = new TimerDurationDialog();

                Bundle args = new Bundle();
                // Passes the tag as the preselected index. The cast holds because getTagValue and
                // onGetItem only ever set an int.
                args.putInt(TIMER_DURATION_KEY, (int) totalDuration.getTag());

                dialog.setArguments(args);
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "durationDialog");
                break;

            // Reset restarts the timer with the current duration: clearing the flag lets
            // onTimerSwitch(true) write a new end time and start the manager afresh.
            case R.id.timer_reset_duration:
                isTimerAlreadyEnabled = false;
                onTimerSwitch(true);
                break;
        }
    }

    @Override
    public void onGetItem(int item) {
        // Stores the index chosen in the dialog so that the dialog preselects it the next time it
        // opens.
        totalDuration.setTag(item);
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
        String time = DateHelper.formatMillisToString(millisUntilFinished);


        Message msg =  new Message();
        Bundle bdl = new Bundle();
        bdl.putBoolean(IS_TIMER_ENABLED, true);
        bdl.putString(TIME, time);
        msg.setData(bdl);
        UIRefresher.sendMessage(msg);
    }

    @Override
    public void onTimerFinish() {
        Message msg =  new Message();
        Bundle bdl = new Bundle();
        bdl.putBoolean(IS_TIMER_ENABLED, false);
        msg.setData(bdl);
        UIRefresher.sendMessage(msg);
    }

    /**
     * Adds both parts in milliseconds, e.g. 1 hour and 30 minutes gives 5,400,000.
     */
    private long parseTime(int hours, int minutes) {
        long result = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
        return result;

    }

    private long parseTime(int minutes) {
        long result = TimeUnit.MINUTES.toMillis(minutes);
        return result;
    }
}
