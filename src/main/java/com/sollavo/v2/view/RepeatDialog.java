/*
 * Lets the user pick repeat weekdays from a multiple-choice list of weekday names in the app's
 * locale. On the positive button, the checked rows become Calendar day numbers and are handed to
 * OnRepeatDaysListener; either button then dismisses the dialog. The listener comes from onAttach
 * when the host is AlarmSettingsActivity, or from setDaysListener. RepeatDaysAdapter checks rows
 * through setChecked.
 */
package com.sollavo.v2.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.adapter.RepeatDaysAdapter;
import com.bralevio.v2.rc.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class RepeatDialog extends DialogFragment implements View.OnClickListener, RepeatDaysAdapter.onSelectDayListener {

    Button positiveButton, negativeButton;
    TextView dialogTitle;
    String[] days;
    ListView holder;
    OnRepeatDaysListener listener;

    /**
     * Called by the adapter through onSelectDayListener to set a row's check state in the list.
     */
    @Override
    public void setChecked(int pos, boolean value) {
        holder.setItemChecked(pos, value);
    }

    public interface OnRepeatDaysListener {
        void onGetDays(ArrayList<Integer> days);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.repeat_dialog_positive:
                // The sparse array can hold positions with a false value after a row is unchecked,
                // so only true entries are kept. Its keys come in ascending order, so the list is
                // sorted, and an empty selection yields an empty list.
                SparseBooleanArray arr = holder.getCheckedItemPositions();
                ArrayList<Integer> daysArr = new ArrayList<Integer>(arr.size());
                for (int i = 0; i < arr.size(); i++) {
                    // Position p maps to Calendar day p + 1: position 0 gives 1 (SUNDAY) and
                    // position 1 gives 2 (MONDAY).
                    int key = arr.keyAt(i);
                    if (arr.get(key))
                        daysArr.add(key+1);
                }
                // The listener must be set by now, or this call throws.
                listener.onGetDays(daysArr);
                break;
        }
        // Runs for both buttons; the negative button reaches only this line.
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host is AlarmSettingsActivity it becomes the listener, overwriting any listener
        // set before attachment.
        if (context instanceof AlarmSettingsActivity) {
            listener = (AlarmSettingsActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DateFormatSymbols symbols = new DateFormatSymbols(LocaleUtils.getInstance().getLocale());
        // getWeekdays returns eight entries indexed by the Calendar constants, with index 0 empty
        // and 1 to 7 running from Sunday to Saturday. Copying from index 1 makes days[0] Sunday,
        // so list position p is Calendar day p + 1.
        String[] tempDays = symbols.getWeekdays();
        days = new String[7];
        System.arraycopy(tempDays, 1, days, 0, 7);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.repeat_dialog, null, false);
        initControls(v);
        RepeatDaysAdapter<String> adapter = new RepeatDaysAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, days);
        adapter.setSelectListener(this);
        holder.setAdapter(adapter);
        builder.setView(v);
        return builder.create();
    }

    private void initControls(View v) {
        positiveButton = (Button) v.findViewById(R.id.repeat_dialog_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = (Button) v.findViewById(R.id.repeat_dialog_negative);
        negativeButton.setOnClickListener(this);
        holder = (ListView) v.findViewById(R.id.days_repeat_holder);
        // Multiple choice mode makes the list track the checked positions that onClick reads.
        holder.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        dialogTitle = (TextView) v.findViewById(R.id.repeat_dialog_title);
        getLocalisation();
    }


    private void getLocalisation(){
        // Each text set in the layout serves as the key for its translated string.
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
    }


    public void setDaysListener(OnRepeatDaysListener listener) {
        this.listener = listener;
    }
}
