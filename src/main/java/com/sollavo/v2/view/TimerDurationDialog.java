/*
 * Shows a dialog fragment with a radio group of timer durations and reports the picked entry's
 * position among the group's children. The entry checked at first is the child index stored in the
 * arguments under SleepTimerActivity.TIMER_DURATION_KEY. A new choice sends its index to the
 * listener and closes the dialog at once. The listener comes from onAttach when the host is
 * SleepTimerActivity, or from setListener otherwise, and must be set before the user picks.
 */
package com.sollavo.v2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.SleepTimerActivity;
import com.bralevio.v2.rc.R;

public class TimerDurationDialog extends DialogFragment {

	TextView dialogTitle;

	RadioGroup group;
	RadioButton radio_15;
	RadioButton radio_30;
	RadioButton radio_45;
	RadioButton radio_60;
	RadioButton radio_90;
	RadioButton radio_120;

	OnGetItemListener listener;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle params) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View v = inflater.inflate(R.layout.timer_total_duration, null, false);

		initControls(v);

		group = (RadioGroup) v.findViewById(R.id.radio_duration_container);

		// The argument is a child index of the group. An index with no child there leaves rb null.
		int item = getArguments().getInt(SleepTimerActivity.TIMER_DURATION_KEY);

		RadioButton rb = (RadioButton) group.getChildAt(item);
		// The button is checked before the change listener is attached, so this preselection is
		// not reported back.
		rb.setChecked(true);

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// getPositionById maps the new button's id back to the same kind of child index
				// the argument uses.
				listener.onGetItem(getPositionById(checkedId));
				dismiss();
			}
		});

		builder.setView(v);

		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Other hosts get no listener here and depend on setListener.
		if (context instanceof SleepTimerActivity) {
			listener = (SleepTimerActivity) context;
			Log.e("SleepTimerActivity", "Dialog listener has been successfully returned");
		}
	}

	private void initControls(View v) {
		dialogTitle = (TextView) v.findViewById(R.id.duration_dialog_title);
		radio_15 = (RadioButton) v.findViewById(R.id.radio_15);
		radio_30 = (RadioButton) v.findViewById(R.id.radio_30);
		radio_45 = (RadioButton) v.findViewById(R.id.radio_45);
		radio_60 = (RadioButton) v.findViewById(R.id.radio_60);
		radio_90 = (RadioButton) v.findViewById(R.id.radio_90);
		radio_120 = (RadioButton) v.findViewById(R.id.radio_120);

		getLocalisation();
	}

	private void getLocalisation() {
		dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
		radio_15.setText(LocaleUtils.getInstance().getString(radio_15.getText()));
		radio_30.setText(LocaleUtils.getInstance().getString(radio_30.getText()));
		radio_45.setText(LocaleUtils.getInstance().getString(radio_45.getText()));
		radio_60.setText(LocaleUtils.getInstance().getString(radio_60.getText()));
		radio_90.setText(LocaleUtils.getInstance().getString(radio_90.getText()));
		radio_120.setText(LocaleUtils.getInstance().getString(radio_120.getText()));
	}

	/**
	 * Counts every child of the group, so the result matches getChildAt. An id that is not found
	 * gives 0, the first entry.
	 */
	public int getPositionById(int checkedId) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getId() == checkedId) {
				return i;
			}
		}
		return 0;
	}

	public interface OnGetItemListener {
		void onGetItem(int item);
	}

	public void setListener(OnGetItemListener listener) {
		this.listener = listener;
	}

}
