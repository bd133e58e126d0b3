/*
 * A PairingFailedDialog whose constructor swaps the title and message before onCreateDialog reads
 * them.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.support.v4.app.FragmentManager;

import com.alnolin.mindstorms.robotcommander.R;

/**
 * Tells the user that the EV3 is in the wrong Bluetooth mode; closing it readies the activity for a
 * new attempt (ConnectDialogListener.onRetry), as after a failed pairing.
 */
public class WrongModeDialog extends PairingFailedDialog {

	public WrongModeDialog() {
		titleId = R.string.dialog_wrong_mode_title;
		messageId = R.string.dialog_wrong_mode_message;
	}

	public static WrongModeDialog newInstance() {
		return new WrongModeDialog();
	}

	/** Shows the dialog, tagged "BluetoothWrongModeDialog", unless one already shows. */
	public static void showOnce(FragmentManager manager) {
		// The tag check keeps repeated errors from stacking copies of the dialog.
		// commitAllowingStateLoss lets it show even after the activity has saved its state.
		if (manager.findFragmentByTag("BluetoothWrongModeDialog") == null) {
			manager.beginTransaction().add(newInstance(), "BluetoothWrongModeDialog").commitAllowingStateLoss();
		}
	}
}
