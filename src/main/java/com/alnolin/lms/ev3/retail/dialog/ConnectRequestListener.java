/*
 * A single callback; ConnectionFailedDialog calls it when its Retry button is pressed.
 */
package com.alnolin.lms.ev3.retail.dialog;

/** Told when the user asks to connect to an EV3 again. */
public interface ConnectRequestListener {

	void onConnectRequested();
}
