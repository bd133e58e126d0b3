package com.alnolin.lms.ev3.retail.bluetooth;

/** Defines callbacks for Bluetooth device discovery during scanning. */
public interface DiscoveryListener {
	/** Called whenever the set of found devices changes. */
	void onDevicesChanged();
	
	/** Called when the scanning period ended. */
	void onScanFinished();
}
