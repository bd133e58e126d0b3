/*
 * Has one callback for each way a connection attempt can end.
 */
package com.alnolin.lms.ev3.protocol.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Told how a connection attempt to an EV3 ended. On success Ev3Client is already connected to the
 * brick's link.
 */
public interface DeviceConnection {

	/**
	 * Receives the open socket together with its input and output streams.
	 */
	void onConnected(BluetoothSocket socket, InputStream inputStream, OutputStream outputStream);

	/** TIMEOUT when the brick did not answer in time, FAILED when the link could not be opened. */
	void onConnectionFailed(PBrickConnectionCodes failure);
}
