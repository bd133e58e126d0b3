package com.alnolin.lms.ev3.comm.android;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
* Interface to receive asynchronous communication call backs of 
* connection actions.
* 
*/
public interface PBrickConnectionListener {

	/**
	 * The task calls these from its onPostExecute and onCancelled callbacks, not from the
	 * background thread.
	 */
	public void onConnected(BluetoothSocket socket,InputStream bluetoothInputStream, OutputStream bluetoothOutputStream);
	public void onFailure(PBrickConnectionCodes code);
	public void onDisconnected();
	public void onCanceled();

};
