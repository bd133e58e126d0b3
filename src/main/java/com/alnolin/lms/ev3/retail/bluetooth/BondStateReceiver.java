/*
 * Listens for Bluetooth bond-state broadcasts and turns EV3 transitions into PairingManager calls:
 * reaching bonded reports success, dropping from bonding to none reports failure, and on API level
 * 17 entering bonding reports a start.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This broadcast receiver receives notifications of Bluetooth bonding state changes.
 */
public class BondStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
		{
			// Missing extras default to -1, which matches no bond constant, so no branch below
			// fires.
			final int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			final int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (PairingManager.getInstance().isEv3(device)) {
			
				// Any prior state other than bonded counts, so a repeated bonded broadcast is
				// skipped.
				if ((newState == BluetoothDevice.BOND_BONDED) && (oldState != BluetoothDevice.BOND_BONDED)) {
					PairingManager.getInstance().onBonded(device);
				}
				if ((newState == BluetoothDevice.BOND_NONE) && (oldState == BluetoothDevice.BOND_BONDING))
				{
					PairingManager.getInstance().onBondFailed(device);
				}
				if ((newState == BluetoothDevice.BOND_BONDING) && (oldState == BluetoothDevice.BOND_NONE))
				{
					// On other levels PairingRequestReceiver calls onBondingStarted when a PIN
					// request arrives.
					if (PairingManager.getInstance().isJellyBeanMr1()) {
						// the start of bonding is only reported here on API level 17
						PairingManager.getInstance().onBondingStarted(device);
					}
				}
			}
		}
		
	}

}
