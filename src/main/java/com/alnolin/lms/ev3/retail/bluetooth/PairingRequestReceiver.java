/*
 * Handles pairing-request broadcasts for EV3s while the app is in the foreground: it passes the
 * pairing variant to PairingManager, which cancels the system prompt for passkey confirmation, and
 * for PIN requests it reports bonding as started and sets a fixed PIN through hidden
 * BluetoothDevice methods called by reflection.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnolin.lms.ev3.retail.EV3Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This receiver handles Bluetooth pairing requests for EV3 devices and answers
 * PIN requests with a fixed PIN.
 */
public class PairingRequestReceiver extends BroadcastReceiver
{
	public static final String TAG = PairingRequestReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			
			final int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Non-EV3 devices, a null device included, and requests arriving while the app is
			// paused are left to the system.
			if (PairingManager.getInstance().isEv3( device) && !EV3Application.isPaused()) 
			{
				PairingManager.getInstance().onPairingVariant(device, pairingVariant);
				
				// answer a PIN request with the default PIN
				if (device != null && pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
		    		try {
						// Reported before the PIN is set, since outside API level 17
						// BondStateReceiver does not report the start of bonding.
						PairingManager.getInstance().onBondingStarted(device);
						
						Method getPinBytes = BluetoothDevice.class.getMethod("convertPinToBytes", new Class[] {String.class});
						
						final byte[] pinBytes = (byte[]) getPinBytes.invoke(device, new Object[] { "1234" });
						
						getPinBytes.setAccessible(true);
						Method setPin = BluetoothDevice.class.getMethod("setPin", new Class[] {byte[].class});
						setPin.setAccessible(true);
						setPin.invoke(device, new Object[] { pinBytes });
						
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						// A failure inside the invoked method is rethrown unchecked, so it escapes
						// onReceive instead of being logged.
						if (e.getCause() != null) {
							throw new RuntimeException(e.getCause());
						}
						// report missing cause...
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
            }
		}
	}
}
