/*
 * Passes Bluetooth discovery broadcasts to the PairingManager singleton: devices it accepts as EV3
 * bricks, plus the start and end of each scan.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothDiscoveryReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices that fail the isEv3 check are dropped here, so PairingManager only hears of
            // EV3 bricks; start and finish events carry no device and pass through unfiltered.
            if (PairingManager.getInstance().isEv3(device)) {
                PairingManager.getInstance().onDeviceFound(device);
            }
            
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        	PairingManager.getInstance().onScanEnded();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
        	PairingManager.getInstance().onScanStarted();
        }
	}

}
