package com.alnolin.lms.ev3.retail.dialog;

import com.alnolin.lms.ev3.comm.PBrick;

/** Told by the connection dialogs what the user chose; the activity that shows them implements it. */
public interface ConnectDialogListener {

	/** An EV3 was chosen in the device selection dialog. */
	void onDeviceSelected(PBrick device);

	/** A failed pairing was acknowledged: the screen gets ready for a new attempt. */
	void onRetry();

	/** The connection attempt was given up. */
	void onCancel();
}
