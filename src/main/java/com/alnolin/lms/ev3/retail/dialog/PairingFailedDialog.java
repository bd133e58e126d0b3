/*
 * Shows a single OK button. Both that click and any other cancel end in onCancel, which calls
 * onRetry on a ConnectDialogListener activity. Title and message come from the protected titleId
 * and messageId fields, read only when the dialog is built. A subclass changes the text by setting
 * them in its constructor.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alnolin.mindstorms.robotcommander.R;

/**
 * Tells the user that pairing with the EV3 failed; closing it readies the activity for a
 * new attempt (ConnectDialogListener.onRetry).
 */
public class PairingFailedDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	protected int titleId = R.string.dialog_pairing_failed_title;
	protected int messageId = R.string.dialog_pairing_failed_message;

	public static PairingFailedDialog newInstance() {
		return new PairingFailedDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.dialog_btn_ok, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Pressing OK counts as cancelling, so every way out tells the activity the same way.
		onCancel(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() instanceof ConnectDialogListener) {
			((ConnectDialogListener) getActivity()).onRetry();
		}
	}
}
