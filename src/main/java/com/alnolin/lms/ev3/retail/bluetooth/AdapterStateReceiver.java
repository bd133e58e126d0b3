/*
 * Ignores every broadcast except ACTION_STATE_CHANGED and forwards the new adapter state to the
 * PairingManager singleton.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This broadcast receiver passes changes of the Bluetooth adapter's state on to PairingManager.
 */
public class AdapterStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
		{
			// A broadcast without the state extra is reported as STATE_OFF.
			PairingManager.getInstance().setBluetoothState(
					intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		}
	}
}
