package com.alnolin.lms.ev3.retail.bluetooth;

import com.alnolin.lms.ev3.comm.PBrick;

/** Defines callbacks for Bluetooth pairing of a particular device. */
public interface PairingCallback {

	/** Called when the device became paired. */
	void onPaired(PBrick device);
	
	/** 
	 * Called when a passkey pairing was requested for the device.
	 */
	void onPasskeyRequested(PBrick device);
	
	/**
	 * Called when the pairing has been started.
	 */
	void onPairingStarted(PBrick device);
	
	/** Called when bonding of a device was started. */
	void onBonding(PBrick device);
	
	/** Called when bonding of a device failed. */
	void onBondFailed(PBrick device);

    /**
     * Called when pairing is aborted.
     */
    void onPairingAborted();
}
