/*
 * Builds a sleep-timer dialog with an hours picker and a minutes picker, and reports the chosen
 * duration in milliseconds to a listener. The constructor inflates and localises the controls and
 * fills both pickers. start() must then create and show the AlertDialog, because onClick dismisses
 * the dialog that start() stores. The minutes picker holds step indices, and parseTime converts
 * them with the same step size the labels use. Both the negative button and cancelling the dialog
 * send onCancel.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class SleepTimerDialog implements View.OnClickListener {
	private static final int NUM_MINUTES = 6;
	private static final int MAX_HOURS = 6;

	/**
	 * Number of minute steps per hour. Each step is 60 / minutesDivider minutes in integer
	 * division, both in the labels and in parseTime.
	 */
	private int minutesDivider;

	private AlertDialog dialog;
	private View dialogView;
	private OnTimeSelectedListener listener;
	private NumberPicker npHours;
	private NumberPicker npMinutes;
	private Button negativeButton;
	private Button positiveButton;
	private TextView dialogTitle;
	private TextView dialogSubtitle;

	Context context;

	public SleepTimerDialog(Context context, OnTimeSelectedListener timeListener) {
		this(context, timeListener, MAX_HOURS, NUM_MINUTES);
	}

	public SleepTimerDialog(Context context, OnTimeSelectedListener timeListener, int maxHours, int numMinutes) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_sleep_timer, null, false);

		this.context = context;
		this.dialogView = view;
		this.minutesDivider = numMinutes;
		listener = timeListener;

		initControls(dialogView);

		npHours.setMinValue(0);
		npHours.setMaxValue(maxHours);

		// Values 0..maxHours get two-character labels, so a picker index equals the hour it shows.
		String[] hValues = new String[maxHours + 1];

		for (int i = 0; i <= maxHours; i++) {
			hValues[i] = String.format("%2d", i);
		}

		npHours.setDisplayedValues(hValues);
		npHours.setValue(0);

		npMinutes.setMinValue(0);
		npMinutes.setMaxValue(numMinutes - 1);

		String[] mValues = new String[numMinutes];

		// With the default of 6 steps the labels read 0, 10, 20, 30, 40 and 50.
		for (int i = 0; i < numMinutes; i++) {
			mValues[i] = String.format("%2d", 60 / numMinutes * i);
		}

		npMinutes.setDisplayedValues(mValues);
		// Starts on step numMinutes / 4. With 6 steps that is index 1, shown as 10 minutes.
		npMinutes.setValue(numMinutes / 4);

		setNumberPickerDividerColour(npHours);
		setNumberPickerDividerColour(npMinutes);
	}

	private void initControls(View view) {
		npHours = (NumberPicker) view.findViewById(R.id.npHours);
		npMinutes = (NumberPicker) view.findViewById(R.id.npMinutes);
		positiveButton = (Button) dialogView.findViewById(R.id.time_dialog_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = (Button) dialogView.findViewById(R.id.time_dialog_negative);
		negativeButton.setOnClickListener(this);
		dialogTitle = (TextView) view.findViewById(R.id.repeat_dialog_title);
		dialogSubtitle = (TextView) view.findViewById(R.id.repeat_dialog_subtitle);

		// Runs last, so every text view and button it reads has already been found.
		getLocalisation();
	}

	/**
	 * Each text from the layout is the lookup key and is replaced with the string LocaleUtils
	 * returns for it.
	 */
	private void getLocalisation() {
		dialogSubtitle.setText(LocaleUtils.getInstance().getString(dialogSubtitle.getText()));
		dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
		positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
		negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
	}

	private void setNumberPickerDividerColour(NumberPicker number_picker)
	{

		final int count = number_picker.getChildCount();

		for (int i = 0; i < count; i++) {
			try {
				// Sets NumberPicker's private selection divider by reflection, and the loop
				// repeats the same assignment once per child. A missing or inaccessible field is
				// only logged, and the picker keeps its own divider.
				Field dividerField = number_picker.getClass().getDeclaredField("mSelectionDivider");

				dividerField.setAccessible(true);
				ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.accent));

				dividerField.set(number_picker, colorDrawable);
				number_picker.invalidate();

			}
			catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.time_dialog_negative:
				if (listener != null) {
					listener.onCancel();
				}
				break;
			case R.id.time_dialog_positive:
				if (listener != null) {
					long time = parseTime(npHours.getValue(), npMinutes.getValue());
					listener.onTimeSelected(time);
				}
				break;
		}

		// Runs on every click, so start() must have created the dialog first. Dismissing does not
		// trigger the cancel listener set in start(), so onCancel fires only once.
		dialog.dismiss();
	}

	/**
	 * Takes a picker index, not minutes: with 6 steps, 3 means 30 minutes.
	 */
	public void setMinutesValue(int value) {
		npMinutes.setValue(value);
	}

	public void setHoursValue(int value) {
		npHours.setValue(value);
	}

	public void start() {
		dialog =
				new AlertDialog.Builder(context)
						.setView(dialogView)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (listener != null) {
											listener.onCancel();
										}
									}
								})
						.show();
	}

	private long parseTime(int hours, int minutes) {
		long hourMillis = TimeUnit.HOURS.toMillis(hours);
		// Example: hours 1 and step 3 with a divider of 6 give 3,600,000 + 1,800,000 = 5,400,000
		// ms.
		long minMillis = TimeUnit.MINUTES.toMillis(60 / minutesDivider * minutes);

		return hourMillis + minMillis;
	}

	public interface OnTimeSelectedListener {
		void onTimeSelected(long time);

		void onCancel();
	}

}
