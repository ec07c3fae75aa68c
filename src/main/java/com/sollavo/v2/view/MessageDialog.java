/*
 * Shows a message taken from the arguments under MESSAGE_KEY above a single button. The button's
 * text is translated through LocaleUtils, using its layout text as the lookup key. Clicking it
 * calls the optional listener and then dismisses the dialog.
 */
package com.sollavo.v2.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class MessageDialog extends DialogFragment implements View.OnClickListener {

    onFinishMessageDialogListener listener;
    TextView dialogMessage;
    Button positiveButton;
    public final static String MESSAGE_KEY = "dialog_message";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.message_dialog, null, false);
        initControls(v);
        // The arguments bundle must be set before the dialog is created; getArguments() returns
        // null otherwise and this call throws.
        String message = getArguments().getString(MESSAGE_KEY);
        dialogMessage.setText(message);
        builder.setView(v);
        return builder.create();
    }

    private void initControls(View v) {
        dialogMessage = (TextView) v.findViewById(R.id.message_dialog_title);
        positiveButton = (Button) v.findViewById(R.id.message_dialog_positive);
        positiveButton.setOnClickListener(this);
        getLocalisation();
    }


    private void getLocalisation(){
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    }

    public interface onFinishMessageDialogListener {
        void onFinishedMessageDialog();
    }

    public void setOnFinishMessageDialogListener(onFinishMessageDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener is optional and runs before the dismissal.
        if (listener != null) listener.onFinishedMessageDialog();
        dismiss();
    }
}
