package com.alnolin.lms.ev3.retail.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.PermissionHelper;
import com.alnolin.mindstorms.robotcommander.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This manager handles all Bluetooth operations: scanning for EV3s and pairing.
 */
public class PairingManager
{
	private static String TAG = PairingManager.class.getName();
	
	/**
	 * If no device is found and no scan start is reported within this time, listeners are told
	 * that the scan finished.
	 */
	private static final long SCAN_TIMEOUT_MILLIS = 15000;
	private static PairingManager instance;
	
	/**
	 * Returns the single instance of this class.
	 * @return the instance
	 */
	public static PairingManager getInstance() {
		// Creation is lazy and unsynchronized, so this must be called from one thread.
		if (instance == null) {
			instance = new PairingManager();
		}
		return instance;
	}
	
	private BluetoothAdapter bluetoothAdapter;
	private int bluetoothState;
	boolean scanning;

	private Set<BluetoothDevice> foundEv3s;
	private Set<BluetoothDevice> scanResults;
	private Map<BluetoothDevice, PairingCallback> pendingPairings;
	private Set<DiscoveryListener> listeners;
	
	/**
	 * Created on the thread that first calls getInstance, and that thread's looper runs the
	 * timeout.
	 */
	private Handler handler = new Handler();
	/**
	 * Listeners are notified before scanning is turned off and discovery is cancelled.
	 */
	private Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			notifyScanFinished();
			scanning = false;
			stopDiscovery();
		}
	};
	
	private PairingManager() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothState = BluetoothAdapter.STATE_OFF;
		scanning = false;
		foundEv3s = new HashSet<BluetoothDevice>();
		scanResults = new HashSet<BluetoothDevice>();
		pendingPairings = new HashMap<BluetoothDevice, PairingCallback>();
		listeners = new HashSet<DiscoveryListener>();
	}
	
	private void showBluetoothSettingsDialog(final PBrick event){
		
		if(EV3Application.getCurrentActivity() != null){
			EV3Application.getCurrentActivity().runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(EV3Application.getCurrentActivity());
						builder.setTitle(R.string.in_app_pairing_bt_not_supported_pair_from_settings_title);	
						builder.setMessage(EV3Application.getAppContext().getResources().getString(R.string.in_app_pairing_bt_not_supported_pair_from_settings_message, event.getName(), event.getName()));
						
						builder.setPositiveButton(R.string.in_app_pairing_bt_not_supported_pair_from_settings_goto_settings, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
						        	   intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						        	   EV3Application.getCurrentActivity().startActivity(intent);
						        	   dialog.dismiss();
						           }
						       }
						);
						builder.setNegativeButton(R.string.in_app_pairing_bt_not_supported_pair_from_settings_close, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					           }
					       }
						);
						Dialog d = builder.create();
						d.show();
					}
			});
	
		}
	}
	
	private BluetoothDevice toBluetoothDevice(PBrick device) {
		return bluetoothAdapter.getRemoteDevice(device.getAddress());
	}
	
	private BluetoothDevice findFoundDevice(PBrick device) {
		for (BluetoothDevice d : foundEv3s) {
			if (d.getAddress().equals(device.getAddress())) {
				return d;
			}
		}
		return null;
	}
	
	private static final String interactAcrossUsersMessage =  
			"Permission Denial: broadcast from android asks to run as user [-]?[0-9]+ but is calling " +
			"from user [-]?[0-9]+; this requires android.permission.INTERACT_ACROSS_USERS_FULL or android.permission.INTERACT_ACROSS_USERS";
		
	/**
	 * Calls the createBond method on the device by reflection.
	 */
	private void createBondByReflection(BluetoothDevice device) throws PairingException {
		try {
			Method m = BluetoothDevice.class.getMethod("createBond");
	
			m.setAccessible(true);
	
			// try calling createBond method	
			m.invoke(device);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// peel out SecurityException of this type...
			if (e.getCause() != null) {
				Throwable ex = e.getCause();
				// Only the cross-user SecurityException becomes a PairingException, which makes
				// the caller fall back to the settings dialog. Any other cause is thrown again
				// unchecked.
				if (ex instanceof SecurityException && ex.getMessage().matches(interactAcrossUsersMessage)) {
					// the caller falls back to the Bluetooth settings dialog
					throw new PairingException(this, "Got SecurityException when calling createBond - Unable to pair in app", e);
				}
				// report others...
				throw new RuntimeException(ex);
			} 
			// report missing cause...
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the hidden method cancelBondProcess by reflection to cancel bonding with this EV3.
	 * 
	 * @param device A BluetoothDevice that the application is trying to Bond and needs to cancel that attempt.
	 */
	private void cancelBondByReflection(BluetoothDevice device) {
		if (isEv3(device)) {
			try {
				device.getClass().getMethod("cancelBondProcess").invoke(device);
			} catch (NoSuchMethodException ne) {
				Log.e(TAG, "Failed calling cancelBondProcess() by reflection - method not found on BluetoothDevice class. " +
						"Android API Level: " + Build.VERSION.SDK_INT + ". " + 
						ne.getMessage());
			} catch (InvocationTargetException e) {
				if (e.getCause() != null) {
					throw new RuntimeException(e.getCause());
				}
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private PBrick toEv3Device(BluetoothDevice device) {
		return new PBrick(PBrickType.EV3(), device.getName(), device.getAddress());
	}
	
	private void pruneLostDevices() {
		// Keeps only the EV3s seen in the scan that just ended. Then scanResults is cleared for
		// the next scan.
		boolean changed = foundEv3s.retainAll(scanResults);
		if (changed) notifyDevicesChanged();
		scanResults.clear();
	}
	
	private void notifyDevicesChanged() {
		for (DiscoveryListener l : listeners) {
			l.onDevicesChanged();
		}
	}
	
	final void notifyScanFinished() {
		for (DiscoveryListener l : listeners) {
			l.onScanFinished();
		}
	}
	
	private void startDiscovery() {
		// This does nothing after stopScanning, so onScanEnded does not restart discovery once
		// scanning has stopped.
		if (scanning) { 
			Log.d(TAG, "Initiate scan");
			bluetoothAdapter.startDiscovery(); 
		}
	}
	
	final void stopDiscovery() {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
			Log.d(TAG, "Terminate scan");
		}
	}
	
	private boolean hasRequiredPermissions()
	{
		// Location permission is needed for scan results only from Android M on.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PermissionHelper.hasLocationPermission() : true;
	}
	
	void setBluetoothState(int newState) {
		this.bluetoothState = newState;
	}
	
	/** Notify that a new device was found in the current scan. */
	void onDeviceFound(BluetoothDevice device) {
		// Any device found, EV3 or not, cancels the scan timeout.
		handler.removeCallbacks(scanTimeoutTask);
		if (isEv3(device)) {
			Log.d(TAG, "Found EV3 in scanning with address: " + device.getAddress() + " name: " + device.getName());
			// Listeners are notified only when the EV3 was not already in the set.
			boolean changed = foundEv3s.add(device);
			if (changed) notifyDevicesChanged();
			scanResults.add(device);
		}
		else {
			Log.d(TAG, "Found device that is not an EV3 in scanning with address: " + device.getAddress() + " name: " + device.getName());
		}
	}

	/** 
	 * Notify about an ongoing bonding process.
	 */
	void onPairingVariant(BluetoothDevice device, int pairingVariant) {
		if (isEv3(device)) {
			String pairingVariantName;
			switch (pairingVariant) {
			case BluetoothDevice.PAIRING_VARIANT_PIN:
				pairingVariantName = "PIN CODE (Android mode)";
				break;
			case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
				pairingVariantName = "PASSKEY (iOS mode)";
				break;
			default:
				pairingVariantName = "NONE";
				
			}
			Log.d(TAG, "Device bonding with pairing variant: " + pairingVariantName);
			// For a passkey request the callback is told first, and then the system passkey prompt
			// is cancelled.
			if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
				final PairingCallback r = pendingPairings.get(device);
				if (r != null) {
					r.onPasskeyRequested(toEv3Device(device));
				}
				
				// cancel the system passkey input
				cancelPairingInput(device);
			}
		}
	}

	/** Start pairing with an EV3 device. */
	public void pairDevice(PBrick device, PairingCallback onPaired) {
		// Requests made while the app is paused are dropped, and no callback is called.
		if(EV3Application.isPaused()){
			//Application is not in foreground doing operation. Ignoring request.
			Log.d(TAG, "Application is not in foreground " +
					" - ignoring pairPBrick request");
			return;
		}

		BluetoothDevice btDevice = toBluetoothDevice(device);
		
		// A device that is already bonded is reported as paired at once, without scanning or
		// bonding.
		if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) { 
			onPaired.onPaired(device);
		}
		else {
			// Scanning is stopped before bonding and starts again in onBonded or onBondFailed once
			// no pairings are pending.
			stopScanning();
			onPaired.onPairingStarted(device);
			pendingPairings.put(btDevice, onPaired);
			// On API level 17 pairing is always done from the system Bluetooth settings.
			if (isJellyBeanMr1()) {
				showBluetoothSettingsDialog(device);
			} else {
				BroadcastReceiverRegistry.getInstance().registerForegroundReceivers();
				try
				{
					createBondByReflection(btDevice);
				}
				catch (PairingException ex)
				{
					// The foreground receivers are unregistered before the fallback. The device
					// stays in pendingPairings so that pairing from settings can still reach the
					// callback.
					BroadcastReceiverRegistry.getInstance().unregisterForegroundReceivers();
					showBluetoothSettingsDialog(device);
				}
				
			}
			
		}
		return;
	}
	
	/** Adds the listener only if no listener is registered yet, and then starts scanning. */
	public void addListener(DiscoveryListener listener) {
		// A second listener is ignored while one is registered, and scanning starts only for the
		// first one.
		if (listeners.isEmpty()) {
			if (listeners.add(listener)) startScanning();
		}
	}

	/**
	 * Ask the user to enable Bluetooth, if necessary. If Bluetooth is already
	 * enabled, nothing happens. The given <code>requestCode</code> is used to
	 * identify the request.
	 * 
	 * @param activity
	 *          the {@link Activity} to be informed
	 * @param requestCode
	 *          the request code to identify the response
	 * @return <code>true</code> if Bluetooth is not currently enabled and the
	 *         request was started. This means
	 *         <code>onActivityResult()</code> will be invoked
	 */
	public boolean requestEnableBluetooth(Activity activity, int requestCode) {
		boolean result;

		// Returns false when there is no adapter, so a device without Bluetooth is treated like
		// one where it is already on.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(i, requestCode);
			result = true;
		}
		else {
			result = false;
		}

		return result;
	}
	
	public boolean isPaired(PBrick device)
	{
		// Only devices found in the current scan are checked. A paired EV3 that was not found
		// returns false.
		BluetoothDevice btDevice = findFoundDevice(device);
		return ((null != btDevice) && (BluetoothDevice.BOND_BONDED == btDevice.getBondState()));
	}
	
	/** Check pre-conditions and determine if device is an EV3.
	 *  @param address Bluetooth device address to be checked
	 *  @return true if device is EV3 device with such MAC address.
	 */
	public boolean isEv3Address(String address) {
		// Null or blank addresses are rejected before they reach EV3CommUtils.
		if (address == null || "".equals(address.trim())) { return false; } 
		else {
			return PBrickType.EV3().equals(EV3CommUtils.getPBrickType(address));
		}
	}
	
	/**
	 * Notify that bonding with a device has started.
	 */
	void onBondingStarted(BluetoothDevice device) {
		if (isEv3(device)) {
			Log.d(TAG, "Device is bonding");
			if (pendingPairings.containsKey(device)) {
				Log.d(TAG, "...the bonding seems to be awaited");
				final PairingCallback r = pendingPairings.get(device);
				r.onBonding(toEv3Device(device));
			}
		}
	}
	
	/**
	 * Remove DiscoveryListener.
	 */
	public void removeListener(DiscoveryListener listener) {
		// Removing the last listener does not stop scanning.
		if (listeners.remove(listener)) {
			if (listeners.isEmpty()) {
			}
		}
	}
	
	public boolean isBluetoothEnabled() {
		// Also refreshes the stored state from the adapter.
		bluetoothState = (bluetoothAdapter != null) && bluetoothAdapter.isEnabled() 
		? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
		return bluetoothState == BluetoothAdapter.STATE_ON;
	}
	
	public Set<PBrick> getPairedEv3s() {
		if (bluetoothAdapter == null)
			return new HashSet<PBrick>();
		else {
			Set<PBrick> pairedDevices = new HashSet<PBrick>();

			for (BluetoothDevice bd : bluetoothAdapter.getBondedDevices()) {
				if (EV3CommUtils.getPBrickType(bd.getAddress()) == PBrickType.EV3()) {
					pairedDevices.add(toEv3Device(bd));
				}
			}
			return (pairedDevices);
		}
	}
	
	void onBonded(BluetoothDevice device) {
		if (isEv3(device)) {
			Log.d(TAG, "Device became bonded");
			if (pendingPairings.containsKey(device)) {
				Log.d(TAG, "...the bonded device seems awaited");
				final PairingCallback r = pendingPairings.get(device);
				// The entry is removed before the callback, so a callback that starts another
				// pairing sees a clean map.
				pendingPairings.remove(device);
				if (pendingPairings.isEmpty())  startScanning();
				r.onPaired(toEv3Device(device));
			}
		}
	}
	
	/**
	 * Start scanning for nearby EV3s. The {@link DiscoveryListener} should be
	 * fully initialized prior to calling this method, as the scan could start
	 * immediately and possibly yield instantaneous scan results.
	 */
	public void startScanning() {

        if (!hasRequiredPermissions()) {
        	Toast.makeText(EV3Application.getAppContext(), "Your app permissions are not set correctly. Devices cannot appear in the scan result. Please fix the permissions in Android settings.", Toast.LENGTH_LONG).show();
        }
		
		if (bluetoothAdapter != null) {
			scanning = true;
			// Every call posts another timeout task, and onScanStarted or onDeviceFound removes
			// them all.
			handler.postDelayed(scanTimeoutTask, SCAN_TIMEOUT_MILLIS);
			startDiscovery();
		}
	}
	
	/** Notify that bonding has failed. */
	void onBondFailed(BluetoothDevice device) {
		if (isEv3(device)) {
			Log.d(TAG, "Device bonding failed");
			if (pendingPairings.containsKey(device)) {
				Log.d(TAG, "...the bonding failure seems to be awaited");
				final PairingCallback r = pendingPairings.get(device);
				pendingPairings.remove(device);
				if (pendingPairings.isEmpty())  startScanning();
				cancelPairingInput(device);
				r.onBondFailed(toEv3Device(device));
			}
		}
	}

	public void stopScanning() {
		if (bluetoothAdapter!=null) {
			scanning = false;
			stopDiscovery();
		}
	}
	
	/** Cancels the pairing user input for an EV3 by reflection, falling back to cancelBondProcess. */
	public boolean cancelPairingInput(BluetoothDevice device) {
		boolean success = false;
		if (isEv3(device)) {
			try {
				final Method cancelPairingUserInput = device.getClass().getMethod("cancelPairingUserInput");
				cancelPairingUserInput.invoke(device); 
				success = true;
			} catch (NoSuchMethodException ne) {
				Log.e(TAG, "Failed calling cancelPairingUserInput() by reflection - method not found on BluetoothDevice class. " +
						"Android API Level: " + Build.VERSION.SDK_INT + ". " + ne.getMessage() + " - doing fallback and calling cancelBondProcess");
				cancelBondByReflection(device); // cancelling bond as a fallback
			} 
			catch (InvocationTargetException e) {
				// A fallback to cancelBondProcess happens only when the method is missing, and
				// success then stays false.
				if (e.getCause() != null) throw new RuntimeException(e.getCause());
				// report missing cause...
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}
	
	public List<PBrick> getFoundEv3s() {
		if (bluetoothAdapter == null)
			return new ArrayList<PBrick>();
		else {
			List<PBrick> result = new ArrayList<PBrick>();
			for (BluetoothDevice bd : foundEv3s) {
				result.add(this.toEv3Device(bd));
			}
			return result;
		}
	}
	
	/** Check pre-conditions and determine if device is an EV3.
	 * 
	 * @param device Bluetooth device
	 */
	public boolean isEv3(BluetoothDevice device) {
		if (device == null || device.getAddress() == null) { return false; } 
		else {
			return isEv3Address(device.getAddress());
		}
	}
	
	/** Whether the app runs on API level 17. */
	public boolean isJellyBeanMr1() {
		return Build.VERSION.SDK_INT == 17;
	}
	
	void onScanStarted() {
		handler.removeCallbacks(scanTimeoutTask); 
		Log.d(TAG, "Scan started");
	}
	
	void onScanEnded() {
		Log.d(TAG, "Scan ended");
		
		// When a discovery round ends, lost EV3s are pruned and a new round starts if scanning is
		// still on, which makes the scan continuous.
		handler.removeCallbacks(scanTimeoutTask);
		pruneLostDevices();
		
		startDiscovery();
	}
}
