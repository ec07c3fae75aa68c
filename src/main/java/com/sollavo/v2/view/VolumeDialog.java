/*
 * Shows a dialog fragment with a seek bar for the music stream's volume; on confirm it saves the
 * bar position and reports it as a percentage. onCreateDialog sets the bar's range to 0 up to the
 * stream's maximum and takes the starting position from the PERCENT argument. onClick stores the
 * raw position through PreferenceSettings, converts it with volumeToPercent for the listener, and
 * dismisses on any button. The listener comes from onAttach when the host is
 * AlarmSettingsActivity, or from setVolumeListener.
 */
package com.sollavo.v2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

public class VolumeDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Argument key for the bar's starting position.
	 */
	public static final String PERCENT = "percent";

	Button positiveButton;
	Button negativeButton;
	TextView dialogTitle;

	/**
	 * The stream maximum, read in onCreateDialog; volumeToPercent divides by it.
	 */
	int maxVolume;

	SeekBar sBar;

	onSaveVolumeListener listener;

	public interface onSaveVolumeListener {
		void OnGetVolume(int volume);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle params) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		@SuppressLint("InflateParams") View v =
				((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_volume_control, null, false);

		initControls(v);
		maxVolume = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		sBar.setMax(maxVolume);
		int percent = getArguments().getInt(PERCENT);
		// The argument value becomes the bar position directly, with no conversion.
		sBar.setProgress(percent);

		builder.setView(v);

		return builder.create();
	}

	private void initControls(View v) {

		positiveButton = (Button) v.findViewById(R.id.volume_dialog_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = (Button) v.findViewById(R.id.volume_dialog_negative);
		negativeButton.setOnClickListener(this);
		sBar = (SeekBar) v.findViewById(R.id.volumeSeekBar);
		dialogTitle = (TextView) v.findViewById(R.id.volume_dialog_title);

		getLocalisation();
	}

	private void getLocalisation() {
		positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
		negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
		dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.volume_dialog_positive:
				// The preference receives the bar position in stream steps, while the listener
				// receives a percentage.
				PreferenceSettings.getInstance().writeAlarmVolume(sBar.getProgress());
				listener.OnGetVolume(volumeToPercent(sBar.getProgress(), maxVolume));
				break;
			default:
				break;
		}
		dismiss();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof AlarmSettingsActivity) {
			listener = (AlarmSettingsActivity) context;
		}
	}

	private int percentToVolume(int percent, int maxVolume) {
		int volume = Math.round(maxVolume * percent) / 100;

		if (volume == 0) {
			volume = 1;
		}

		return volume;
	}

	private int volumeToPercent(int volume, int maxVolume) {
		// Integer arithmetic drops the fraction: position 7 of 15 gives 700 / 15 = 46.
		return Math.round(volume * 100) / maxVolume;
	}

	public void setVolumeListener(onSaveVolumeListener listener) {
		this.listener = listener;
	}
}
