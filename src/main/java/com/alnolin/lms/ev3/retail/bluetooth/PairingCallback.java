package com.alnolin.lms.ev3.retail.bluetooth;

import com.alnolin.lms.ev3.protocol.PairingEvent;

/** Defines callbacks for Bluetooth pairing of a particular device. */
public interface PairingCallback {

	/** Called when the device became paired. */
	void onPaired(PairingEvent device);
	
	/** 
	 * Called when a passkey pairing was requested for the device.
	 */
	void onPasskeyRequested(PairingEvent device);
	
	/**
	 * Called when the pairing has been started.
	 */
	void onPairingStarted(PairingEvent device);
	
	/** Called when bonding of a device was started. */
	void onBonding(PairingEvent device);
	
	/** Called when bonding of a device failed. */
	void onBondFailed(PairingEvent device);

    /**
     * Called when pairing is aborted.
     */
    void onPairingAborted();
}
