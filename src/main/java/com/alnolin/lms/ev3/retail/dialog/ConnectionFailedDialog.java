/*
 * Builds an AlertDialog with a title, a message, Retry and Cancel, and sends both buttons to
 * onClick. Retry reaches the activity only if it implements ConnectRequestListener. Any other
 * button counts as a cancel.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alnolin.mindstorms.robotcommander.R;

/**
 * Tells the user that the connection to the EV3 failed. Retry asks the activity to connect again
 * (ConnectRequestListener); cancelling gives the attempt up (ConnectDialogListener).
 */
public class ConnectionFailedDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_connection_failed_title)
				.setMessage(R.string.dialog_connection_failed_message)
				.setPositiveButton(R.string.dialog_btn_retry, this)
				.setNegativeButton(R.string.dialog_btn_cancel, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// When the activity implements neither interface, a click just closes the dialog and
			// tells no one.
			if (getActivity() instanceof ConnectRequestListener) {
				((ConnectRequestListener) getActivity()).onConnectRequested();
			}
		} else {
			// Sending the negative button through onCancel gives it the same path as a back press
			// or an outside tap. That path runs the DialogFragment's own cancel handling before it
			// tells the activity.
			onCancel(dialog);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() instanceof ConnectDialogListener) {
			((ConnectDialogListener) getActivity()).onCancel();
		}
	}
}
