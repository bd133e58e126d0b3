/*
 * Starts a Bluetooth connection to the brick through the store's connector and reacts to the
 * outcome. On success the shared Ev3Client is attached to the connector before the caller's
 * DeviceConnection hears of it, and then the next screen opens. Failures are logged, counted and
 * passed on to the connection, while cancels are only logged.
 */
package com.alnolin.lms.ev3.retail.navigation;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionListener;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.protocol.bluetooth.DeviceConnection;
import com.alnolin.lms.ev3.protocol.bluetooth.DeviceStore;
import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.analytics.ConnectionEvent;
import com.alnolin.lms.ev3.retail.analytics.DeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;

/** Connects to a paired EV3 and then moves on to the screen that drives it. */
public class PairingNavigator {

	private static final String TAG = PairingNavigator.class.getSimpleName();

	/**
	 * Opens the link to the brick through the store's connector. Once it is open, Ev3Client is
	 * connected to it, the connection is told, and activityClass (if not null) is started; a
	 * failure or time-out only goes to the connection.
	 */
	public static void navigate(final BaseActivity activity, DeviceStore store, final PBrick brick,
			final Class<? extends Activity> activityClass, final DeviceConnection connection) {
		final PBrickAndroidConnector connector = store.getConnector();
		Log.i(TAG, "Connecting to " + brick.getName());
		connector.connect(brick, new PBrickConnectionListener() {

			@Override
			public void onConnected(BluetoothSocket socket, InputStream inputStream, OutputStream outputStream) {
				DeviceInfo.logEvent(ConnectionEvent.CONNECTION_SUCCESS);
				// Ev3Client is connected first, so code reached from connection.onConnected or
				// from the new screen finds it already bound to this connector.
				Ev3Client.getInstance().connect(connector);
				connection.onConnected(socket, inputStream, outputStream);
				// No screen is launched when none was asked for or when the activity is already
				// finishing.
				if (activityClass != null && !activity.isFinishing()) {
					activity.launchActivity(new Intent(activity, activityClass));
				}
			}

			@Override
			public void onFailure(PBrickConnectionCodes code) {
				Log.e(TAG, "Connecting failed with error: " + code);
				DeviceInfo.logEvent(ConnectionEvent.CONNECTION_FAILED);
				connection.onConnectionFailed(code);
			}

			/** The link was closed: the disconnect dialog has done its job. */
			@Override
			public void onDisconnected() {
				// Posted to the UI thread, so the dialog is dismissed there whichever thread calls
				// onDisconnected.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.dismissDisconnectDialog();
					}
				});
			}

			@Override
			public void onCanceled() {
				// The connection is not told about a cancel.
				Log.i(TAG, "Connecting to " + brick.getName() + " was cancelled");
			}
		});
	}
}
