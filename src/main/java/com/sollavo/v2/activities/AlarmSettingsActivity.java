/*
 * Shows and edits the wake-up alarm: station, on/off switch, time, duration, repeat days and
 * volume. onCreate finds the views and fills them from PreferenceSettings and SollavoDataStore.
 * Each row's click in onClick opens a picker dialog, and the dialog's callback writes the chosen
 * value into a label or field. Time and duration stay in the views and alarmTimeDuration until the
 * apply button stores them and asks AlarmWakeUpManager to schedule or stop the alarm. Repeat days,
 * by contrast, are stored as soon as RepeatDialog returns them, so leaving without applying has to
 * restore or clear them.
 */
package com.sollavo.v2.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.view.RepeatDialog;
import com.sollavo.v2.view.SleepTimerDialog;
import com.sollavo.v2.view.VolumeDialog;
import com.bralevio.v2.rc.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for its own rows and buttons and as the listener for the repeat and
 * volume dialogs, so their results arrive in onGetDays and OnGetVolume.
 */
public class AlarmSettingsActivity extends TrackableActivity implements View.OnClickListener, RepeatDialog.OnRepeatDaysListener, VolumeDialog.onSaveVolumeListener {

    private Button positiveButton;
    private Button negativeButton;

    private CheckBox alarmEnabler;

    private TextView alarmStationName;
    private TextView alarmDuration;
    private TextView alarmTime;
    private TextView alarmRepeat;
    private TextView alarmVolume;
    private TextView switcherTitle;
    private TextView alarmDurationTitle;
    private TextView alarmRepeatTitle;
    private TextView alarmTimeTitle;
    private TextView alarmVolumeTitle;

    private LinearLayout alarmDurationContainer;
    private LinearLayout alarmOnOffContainer;
    private LinearLayout alarmRepeatContainer;
    private LinearLayout alarmTimeContainer;
    private LinearLayout alarmVolumeContainer;

    /**
     * Mirrors the checkbox; the apply branch reads this field, not the checkbox, to choose between
     * saving the alarm and stopping it.
     */
    private boolean isTimerEnabled;

    private String alarmDurationFormat;
    /**
     * Chosen alarm duration in milliseconds; fillControls and the duration dialog replace a zero
     * with one minute, so it is not left at zero once the screen is filled.
     */
    long alarmTimeDuration;
    public static final String ALARM_STATION = "alarm_station";
    /**
     * Last list handed back by RepeatDialog; it is also written to preferences at the same moment.
     */
    ArrayList<Integer> daysArray;
    // The repeat days as they were when the screen opened: cancel puts them back
    ArrayList<Integer> savedDaysArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_settings);
        // Read once here, before initControls, because fillControls and the duration callbacks
        // format it with an hours value and a minutes value.
        alarmDurationFormat = LocaleUtils.getInstance().getString(R.string.alarm_duration_format);

        initControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Copies the checkbox state into isTimerEnabled on every resume, so apply acts on what the
        // switch currently shows.
        isTimerEnabled = alarmEnabler.isChecked();
        setEnabledControls(alarmEnabler.isChecked());
    }

    @Override
    protected int getNavigationResId() {

        return 0;
    }

    private void initControls() {
        // Labels are right-aligned for right-to-left locales and left-aligned otherwise, and
        // centred vertically in both cases.
        final int gravity = Gravity.CENTER_VERTICAL | (LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT);

        positiveButton = (Button) findViewById(R.id.button_apply_alarm);
        positiveButton.setOnClickListener(this);

        negativeButton = (Button) findViewById(R.id.button_cancel_alarm);
        negativeButton.setOnClickListener(this);

        alarmStationName = (TextView) findViewById(R.id.alarm_for_station);
        alarmStationName.setGravity(gravity);
        alarmDuration = (TextView) findViewById(R.id.alarm_duration_subtext);
        alarmDuration.setGravity(gravity);
        alarmRepeat = (TextView) findViewById(R.id.alarm_repeat_subtext);
        alarmRepeat.setGravity(gravity);
        alarmTime = (TextView) findViewById(R.id.alarm_time);
        alarmTime.setGravity(gravity);
        alarmVolume = (TextView) findViewById(R.id.alarm_volume);
        alarmVolume.setGravity(gravity);

        switcherTitle = (TextView) findViewById(R.id.switch_on_off_alarm);
        switcherTitle.setGravity(gravity);
        alarmDurationTitle = (TextView) findViewById(R.id.alarm_duration);
        alarmDurationTitle.setGravity(gravity);
        alarmRepeatTitle = (TextView) findViewById(R.id.is_alarm_repeat);
        alarmRepeatTitle.setGravity(gravity);
        alarmTimeTitle = (TextView) findViewById(R.id.alarm_time_title);
        alarmTimeTitle.setGravity(gravity);
        alarmVolumeTitle = (TextView) findViewById(R.id.alarm_volume_title);
        alarmVolumeTitle.setGravity(gravity);
        daysArray = new ArrayList<>();

        alarmEnabler = (CheckBox) findViewById(R.id.alarm_enabler);
        // Starts checked, so the screen opens with every row enabled until the user switches the
        // alarm off.
        alarmEnabler.setChecked(true);

        alarmDurationContainer = (LinearLayout) findViewById(R.id.alarm_duration_container);
        alarmDurationContainer.setOnClickListener(this);
        alarmRepeatContainer = (LinearLayout) findViewById(R.id.alarm_repeat_container);
        alarmRepeatContainer.setOnClickListener(this);
        alarmTimeContainer = (LinearLayout) findViewById(R.id.alarm_time_container);
        alarmTimeContainer.setOnClickListener(this);
        alarmVolumeContainer = (LinearLayout) findViewById(R.id.alarm_volume_container);
        alarmVolumeContainer.setOnClickListener(this);
        alarmOnOffContainer = (LinearLayout) findViewById(R.id.alarm_on_off_container);
        alarmOnOffContainer.setOnClickListener(this);

        // Runs only after every view has been found, because both calls write into these views.
        getLocalisation();
        fillControls();
    }

    private void getLocalisation() {
        // Each view's text from the layout is passed to LocaleUtils as a lookup and replaced by
        // the result, so the layout strings act as keys.
        switcherTitle.setText(LocaleUtils.getInstance().getString(switcherTitle.getText()));
        alarmDurationTitle.setText(LocaleUtils.getInstance().getString(alarmDurationTitle.getText()));
        alarmRepeatTitle.setText(LocaleUtils.getInstance().getString(alarmRepeatTitle.getText()));
        alarmTimeTitle.setText(LocaleUtils.getInstance().getString(alarmTimeTitle.getText()));
        alarmVolumeTitle.setText(LocaleUtils.getInstance().getString(alarmVolumeTitle.getText()));

        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    }

    private void fillControls() {

        alarmStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
        alarmTimeDuration = PreferenceSettings.getInstance().readAlarmDuration();

        // Converts the stored milliseconds into whole minutes and whole hours for the format; a
        // stored zero is replaced by one minute and shown as 0 and 1.
        if (alarmTimeDuration != 0) {
            long tempTime = alarmTimeDuration / 1000 / 60;
            long tempHours = 0;
            if (tempTime / 60 > 0) {
                tempHours = tempTime / 60;
            }
            alarmDuration.setText(String.format(alarmDurationFormat,
                    tempHours,
                    tempTime));
        } else {
            alarmTimeDuration = TimeUnit.MINUTES.toMillis(1);

            alarmDuration.setText(String.format(alarmDurationFormat, 0, 1));
        }

        // Also records savedDaysArray, which cancel uses to put the repeat days back.
        getRepaetDays();
        // An existing alarm shows its stored time; otherwise the current clock time is shown in
        // the same 24-hour HH:mm form.
        if (isAlarmExists()) {
            String time = PreferenceSettings.getInstance().readAlarmTime();
            alarmTime.setText(time);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            Date d = new Date(System.currentTimeMillis());

            alarmTime.setText(sdf.format(d));
        }

        // The stored value is converted to a percentage of the music stream's maximum before
        // display.
        int vol = PreferenceSettings.getInstance().readAlarmVolume(this);

        alarmVolume.setText(String.format(
                LocaleUtils.getInstance().getLocale(),
                "%1$d%%",
                volumeToPercent(vol)));
    }

    /**
     * Integer division against the music stream's maximum; for example, volume 5 with a maximum of
     * 15 gives 500 / 15 = 33.
     */
    private int volumeToPercent(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return Math.round(volume * 100)/maxVolume;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(this, R.string.alarm_settings_title));

    }


    /**
     * Greys out or enables every editable row with its label and title. When the alarm is off, the
     * station line shows the alarm_off string instead of the station name.
     */
    private void setEnabledControls(boolean isEnabled) {

        alarmDuration.setEnabled(isEnabled);
        alarmRepeat.setEnabled(isEnabled);
        alarmTime.setEnabled(isEnabled);
        alarmVolume.setEnabled(isEnabled);
        alarmDurationTitle.setEnabled(isEnabled);
        alarmRepeatTitle.setEnabled(isEnabled);
        alarmTimeTitle.setEnabled(isEnabled);
        alarmVolumeTitle.setEnabled(isEnabled);
        if (isEnabled) {
            alarmStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());
        } else {
            alarmStationName.setText(LocaleUtils.getInstance().getString(R.string.alarm_off));
        }
        alarmDurationContainer.setEnabled(isEnabled);
        alarmRepeatContainer.setEnabled(isEnabled);
        alarmTimeContainer.setEnabled(isEnabled);
        alarmVolumeContainer.setEnabled(isEnabled);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.alarm_on_off_container:
                // Toggles the checkbox and isTimerEnabled together, then refreshes the rows to
                // match.
                isTimerEnabled = !alarmEnabler.isChecked();
                alarmEnabler.setChecked(isTimerEnabled);
                setEnabledControls(alarmEnabler.isChecked());

                break;
            case R.id.alarm_time_container:

                // Reads the HH:mm label back into an hour and a minute to preset the picker; an
                // empty part counts as 0.
                String[] time = alarmTime.getText().toString().split(":");

                int hour, minute;
                if (TextUtils.isEmpty(time[0])) {
                    hour = 0;
                } else {
                    hour = Integer.parseInt(time[0]);
                }
                if (TextUtils.isEmpty(time[1])) {
                    minute = 0;
                } else {
                    minute = Integer.parseInt(time[1]);
                }
                // The final true puts the picker in 24-hour mode, matching the HH:mm text it
                // writes back.
                TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the hour and minute of today's Calendar are changed; formatting it
                        // with HH:mm keeps the label parseable by the split above.
                        Calendar calendar = Calendar.getInstance();

                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        alarmTime.setText(sdf.format(calendar.getTime()));
                    }
                }, hour, minute, true);

                timePicker.show();
                break;
            case R.id.alarm_volume_container:

                // The stored raw volume is passed to the dialog under its PERCENT key; the chosen
                // value comes back through OnGetVolume.
                VolumeDialog volumeDialog = new VolumeDialog();
                volumeDialog.setVolumeListener(this);
                Bundle args = new Bundle();
                args.putInt(VolumeDialog.PERCENT, PreferenceSettings.getInstance().readAlarmVolume(this));
                volumeDialog.setArguments(args);
                volumeDialog.show(getSupportFragmentManager(), "volume_dialog");

                break;
            case R.id.alarm_duration_container:
                SleepTimerDialog timeDialog = new SleepTimerDialog(this, new SleepTimerDialog.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(long millis) {
                        long tempTime = millis / 1000 / 60;
                        long tempHours = 0;
                        if (tempTime / 60 > 0) {
                            tempHours = tempTime / 60;
                        }
                        // A zero selection is shown as one minute, matching the one-minute value
                        // stored below.
                        if (millis == 0) {
                            tempTime = 1;
                        }
                        alarmDuration.setText(String.format(alarmDurationFormat,
                                tempHours,
                                tempTime));

                        alarmTimeDuration = millis != 0 ? millis : TimeUnit.MINUTES.toMillis(1);

                    }

                    @Override
                    public void onCancel() {

                        alarmDuration.setText(String.format(alarmDurationFormat, 0, 1));
                        alarmTimeDuration = TimeUnit.MINUTES.toMillis(1);
                    }
                }, 24, 60);
                // Presets the dialog from the current duration; for example, 5400000 ms gives 90
                // minutes, which sets hours to 1 and minutes to 90 % 60 = 30.
                if (alarmTimeDuration != 0) {
                    long tempTime = alarmTimeDuration / 1000 / 60;
                    long tempHours = 0;
                    if (tempTime / 60 > 0) {
                        tempHours = tempTime / 60;
                    }
                    timeDialog.setHoursValue((int) tempHours);
                    timeDialog.setMinutesValue((int) tempTime % 60);
                }
                timeDialog.start();
                break;

            case R.id.alarm_repeat_container:
                // The chosen days come back through onGetDays, which stores them immediately.
                RepeatDialog repeatDialog = new RepeatDialog();

                repeatDialog.show(getSupportFragmentManager(), "repeat_dialog");

                repeatDialog.setDaysListener(this);
                break;

            case R.id.button_cancel_alarm:
                // Goes through onBackPressed so the repeat days are restored or cleared just as
                // with the back key.
                onBackPressed();
                break;
            case R.id.button_apply_alarm:

                // When enabled, the time and duration are stored first so AlarmWakeUpManager can
                // read them.
                if (isTimerEnabled) {

                    PreferenceSettings.getInstance().writeAlarmTime(alarmTime.getText().toString());
                    PreferenceSettings.getInstance().writeAlarmDuration(alarmTimeDuration);
                    // The choice of scheduling call depends on whether any repeat days are stored
                    // in preferences.
                    if (PreferenceSettings.getInstance().getRepeatAlarmDays().size() == 0) {
                        AlarmWakeUpManager.getInstance().setupAlarm();
                    } else {
                        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
                    }
                } else {
                    // When disabled, the pending alarm is stopped and both the stored time and the
                    // repeat days are cleared.
                    AlarmWakeUpManager.getInstance().stopExistsAlarm();
                    PreferenceSettings.getInstance().writeAlarmTime("");
                    PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<Integer>());
                }
                finish();

                break;

            default:
        }
    }

    @Override
    public void onBackPressed() {

        // Repeat days may already have been stored by onGetDays. They are emptied if no alarm
        // exists, and otherwise set back to the list read when the screen opened.
        if (!isAlarmExists()) {
            PreferenceSettings.getInstance().setRepeatAlarmDays(new ArrayList<Integer>());
        } else {
            PreferenceSettings.getInstance().setRepeatAlarmDays(savedDaysArray);
        }
        finish();
    }

    /**
     * Loads the stored repeat days, keeps them for cancel, and shows them in the repeat row.
     */
    private void getRepaetDays() {

        ArrayList<Integer> days = PreferenceSettings.getInstance().getRepeatAlarmDays();
        savedDaysArray = days;
        fillRepeatDays(days);
    }

    private boolean isRepeatExists() {
        return PreferenceSettings.getInstance().getRepeatAlarmDays().size() > 0;
    }

    private boolean isAlarmExists() {
        return PreferenceSettings.getInstance().isAlarmExists();
    }

    /**
     * Indexes the locale's short weekday names by each value and joins them with commas; for
     * example, [2, 4] gives "Mon,Wed" in an English locale, and an empty list gives "".
     */
    public static String getShortDaysRepeat(ArrayList<Integer> days) {
        DateFormatSymbols symbols = new DateFormatSymbols(LocaleUtils.getInstance().getLocale());
        String repeatString = "";
        String[] shortNames = symbols.getShortWeekdays();

        for (int day: days) {
            repeatString += shortNames[day] + ",";
        }
        // Drops the trailing comma added after the last name.
        return repeatString.length() > 0 ? repeatString.substring(0, repeatString.length() - 1) : "";
    }

    /**
     * Falls back to the empty_repeat string when no day is selected.
     */
    private void fillRepeatDays(ArrayList<Integer> days) {

        String repeatString = getShortDaysRepeat(days);

        if (repeatString.length() > 0) {
            alarmRepeat.setText(repeatString);
        } else {
            alarmRepeat.setText(LocaleUtils.getInstance().getString(R.string.empty_repeat));
        }
    }

    @Override
    public void OnGetVolume(int volume) {

        alarmVolume.setText(String.format(
                LocaleUtils.getInstance().getLocale(),
                "%1$d%%",
                volume));
    }

    @Override
    public void onGetDays(ArrayList<Integer> days) {

        fillRepeatDays(days);
        daysArray = days;
        PreferenceSettings.getInstance().setRepeatAlarmDays(daysArray);
    }
}
