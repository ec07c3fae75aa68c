/*
 * Lists the days for an alarm's repeat choice and, as each row is drawn, tells a listener which
 * rows should start checked, based on the days stored in preference settings.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;

public class RepeatDaysAdapter<T> extends ArrayAdapter {

	onSelectDayListener listener;
	/**
	 * Holds one-based day numbers from settings, so list position 0 matches stored value 1.
	 */
	private ArrayList<Integer> selected;

	public RepeatDaysAdapter(Context context, int resource, Object[] objects) {
		super(context, resource, objects);
		// Only this constructor loads the stored days.
		selected = PreferenceSettings.getInstance().getRepeatAlarmDays();
	}

	public RepeatDaysAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public RepeatDaysAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
	}

	public RepeatDaysAdapter(Context context, int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// Only CheckedTextView rows are reported, and only as checked; the listener never gets
		// false from here, and it must be set before any rows are drawn.
		if (v instanceof CheckedTextView){
			if (selected.contains(position+1)) {
				listener.setChecked(position, true);
			}
		}
		return v;
	}

	public void setSelectListener(onSelectDayListener l){
		listener = l;
	}

	public RepeatDaysAdapter(Context context, int resource) {
		super(context, resource);
	}

	public interface onSelectDayListener{
		void setChecked(int pos, boolean isChecked);
	}
}
