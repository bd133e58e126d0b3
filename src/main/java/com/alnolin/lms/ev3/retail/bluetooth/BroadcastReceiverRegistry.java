/*
 * Keeps one shared set of Bluetooth broadcast receivers and their intent filters, registered
 * against the application context. The constructor files the adapter-state, bond-state and
 * discovery receivers as always-on, and the pairing-request receiver as foreground, each with a
 * filter keyed by its class. Callers then switch each group on; only the foreground group can be
 * switched off.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.alnolin.lms.ev3.retail.EV3Application;

import java.util.HashMap;
import java.util.Map;

public class BroadcastReceiverRegistry {
	
	private static final String TAG = BroadcastReceiverRegistry.class.getName();
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static BroadcastReceiverRegistry instance;
	Map<Class, BroadcastReceiver> receiversByClass = new HashMap<Class, BroadcastReceiver>();
	Map<Class, BroadcastReceiver> foregroundReceivers = new HashMap<Class, BroadcastReceiver>();
	/**
	 * One filter per receiver class covers both groups, so a lookup by class serves either map.
	 */
	Map<Class, IntentFilter> intentFilters = new HashMap<Class, IntentFilter>();
	
	
	
	private boolean registered = false;
	private boolean foregroundRegistered = false;
	
	public static BroadcastReceiverRegistry getInstance() {
		if (instance == null) {
			instance = new BroadcastReceiverRegistry();
		}
		return instance;
	}
	
	private BroadcastReceiverRegistry() {
		register(receiversByClass, new AdapterStateReceiver(), BluetoothAdapter.ACTION_STATE_CHANGED);
		register(receiversByClass, new BondStateReceiver(), BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		register(receiversByClass, new BluetoothDiscoveryReceiver(), BluetoothAdapter.ACTION_DISCOVERY_STARTED, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothDevice.ACTION_FOUND);
		
		// Pairing requests go in the foreground group, which hideOverlay in the pairing assist
		// unregisters.
		register(foregroundReceivers, new PairingRequestReceiver(), "android.bluetooth.device.action.PAIRING_REQUEST");
	}
	
	private IntentFilter createFilter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (int i = 0; i < actions.length; i++) {
			filter.addAction(actions[i]);
		}
		return filter;
	}
	
	/**
	 * Entries are keyed by the receiver's class, so a second receiver of the same class would
	 * replace the first and its filter.
	 */
	private void register(Map<Class,BroadcastReceiver> register, BroadcastReceiver receiver, String... actions) {
		register.put(receiver.getClass(), receiver);
		intentFilters.put(receiver.getClass(), createFilter(actions));
	}

	public void registerReceivers() {
		// The flag makes repeat calls do nothing; with a null app context nothing registers and
		// the flag stays false, so a later call tries again.
		if (!registered) {
			Context context = EV3Application.getAppContext();
			if (context != null) {
				Log.d(TAG, "Registering EV3 broadcastreceivers");
		     	for (Class c : receiversByClass.keySet()) {
		     		context.registerReceiver(receiversByClass.get(c), intentFilters.get(c));
		     	}
		     	registered = true;
			}
		}
	}

	public void registerForegroundReceivers() {
		if (!foregroundRegistered) {
			Context context = EV3Application.getAppContext();
			if (context != null) {
				Log.d(TAG, "Registering EV3 foreground broadcastreceivers");
		     	for (Class c : foregroundReceivers.keySet()) {
		     		context.registerReceiver(foregroundReceivers.get(c), intentFilters.get(c));
		     	}
		     	foregroundRegistered = true;
			}
		}
	}

	public void unregisterForegroundReceivers() {
		// Unregisters only what registerForegroundReceivers registered, then clears the flag so
		// the group can be registered again.
		if (foregroundRegistered) {
			Context context = EV3Application.getAppContext();
			if (context != null) {
				Log.d(TAG, "Unregistering EV3 foreground broadcastreceivers");
		     	for (Class c : foregroundReceivers.keySet()) {
		     		context.unregisterReceiver(foregroundReceivers.get(c));
		     	}
		     	foregroundRegistered = false;
			}
		}
	}
	
}
