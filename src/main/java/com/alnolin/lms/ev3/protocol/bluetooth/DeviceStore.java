/*
 * A lazily created singleton with no state of its own. It hands out the shared
 * PBrickAndroidConnector and builds the frame that announces the device on a new link.
 */
package com.alnolin.lms.ev3.protocol.bluetooth;

import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation;
import com.alnolin.lms.ev3.protocol.Ev3Client;

/** Keeps the Bluetooth link to the EV3 brick. */
public class DeviceStore {

	private static DeviceStore instance;

	/**
	 * Synchronized so that two threads calling at the same moment cannot each create an instance.
	 */
	public static synchronized DeviceStore getInstance() {
		if (instance == null) {
			instance = new DeviceStore();
		}
		return instance;
	}

	private DeviceStore() {
	}

	/** The link that connections to the brick are opened on. */
	public PBrickAndroidConnector getConnector() {
		// Always returns PBrickAndroidConnector's own singleton; this class keeps no copy of it.
		return PBrickAndroidConnector.getInstance();
	}

	/**
	 * The frame a mobile device sends first on a new link, to announce itself to the brick: a
	 * direct command without reply that changes nothing on the brick.
	 */
	public static byte[] getMobileDevice() {
		EV3OperationList announce = new EV3OperationList();
		announce.add(EV3VMOperation.nop());
		// Built anew on each call, carrying whatever sequence number Ev3Client.nextSequence gives
		// at that moment.
		return announce.toEV3DirectCommand(Ev3Client.getInstance().nextSequence(), false).getBytes();
	}
}
