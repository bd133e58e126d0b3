/*
 * Shows a list whose rows come from an ArrayAdapter of name-and-address strings. A devices list is
 * kept in the same order, so a clicked row index leads straight to its PBrick. Between onStart and
 * onStop the dialog is registered as a DiscoveryListener with PairingManager. Every
 * devices-changed or scan-finished event rebuilds both lists from the paired and the found bricks.
 * onStop unregisters the dialog and stops the scan.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.retail.bluetooth.DiscoveryListener;
import com.alnolin.lms.ev3.retail.bluetooth.PairingManager;
import com.alnolin.mindstorms.robotcommander.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose an EV3: the paired ones and those the scan finds nearby, kept up to date
 * while the dialog shows. The choice goes to the activity's ConnectDialogListener.onDeviceSelected,
 * cancelling to its onCancel.
 */
public class DeviceSelectDialog extends BaseDialogFragment
		implements DialogInterface.OnClickListener, DiscoveryListener {

	/** Why the user is asked; picks the dialog's title. */
	public DeviceSelectReason reason;

	/**
	 * Kept in the adapter's row order; onClick picks the brick by the same index.
	 */
	private final List<PBrick> devices = new ArrayList<PBrick>();
	private ArrayAdapter<String> adapter;

	public static DeviceSelectDialog newInstance() {
		return new DeviceSelectDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// Fills the adapter before the list is built, so the first view already shows the known
		// bricks. The adapter must exist before this call, because onDevicesChanged writes to it.
		onDevicesChanged();
		return new AlertDialog.Builder(getActivity())
				.setTitle(reason == DeviceSelectReason.NO_PBRICKS_IS_PAIRED
						? R.string.dialog_device_select_none_paired : R.string.dialog_device_select_title)
				.setAdapter(adapter, this)
				.setNegativeButton(R.string.dialog_btn_cancel, this)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Scans for nearby EV3s while the dialog shows.
		PairingManager.getInstance().addListener(this);
	}

	@Override
	public void onStop() {
		PairingManager.getInstance().removeListener(this);
		PairingManager.getInstance().stopScanning();
		super.onStop();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// List rows report their index, 0 and up. The cancel button reports a negative button
		// constant, so it goes to onCancel instead.
		if (which >= 0) {
			if (getActivity() instanceof ConnectDialogListener) {
				((ConnectDialogListener) getActivity()).onDeviceSelected(devices.get(which));
			}
		} else {
			onCancel(dialog);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() instanceof ConnectDialogListener) {
			((ConnectDialogListener) getActivity()).onCancel();
		}
	}

	/** Lists the paired EV3s, then those found nearby that are not paired. */
	@Override
	public void onDevicesChanged() {
		devices.clear();
		devices.addAll(PairingManager.getInstance().getPairedEv3s());
		for (PBrick found : PairingManager.getInstance().getFoundEv3s()) {
			boolean listed = false;
			for (PBrick device : devices) {
				// Bricks with equal addresses count as one, so a found brick that is also paired
				// stays in its paired place. Example: paired A, found A, B and B gives A, B,
				// because bricks added earlier in this loop are checked too.
				listed |= device.getAddress().equals(found.getAddress());
			}
			if (!listed) {
				devices.add(found);
			}
		}
		// Clearing and refilling the adapter in devices order keeps row i pointing at
		// devices.get(i).
		adapter.clear();
		for (PBrick device : devices) {
			adapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	/** The scan period ended: the list shows what is known now. */
	@Override
	public void onScanFinished() {
		onDevicesChanged();
	}
}
