/*
 * Shows a dialog that lists the paired bricks reported by the shared PBrickAndroidConnector,
 * sorted by name, and connects to the one the user taps. The item click handler stores the chosen
 * brick in selected and opens a progress dialog in conDialog, then starts a new thread running
 * connectTask, which reads both fields. When the connection succeeds, the optional target activity
 * is started and the optional callback is told. When it fails, a "Connection failed" alert is
 * shown. When it is canceled, only the progress dialog is closed.
 */
package com.alnolin.lms.ev3.comm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PBrickPopupList{
	private PBrickAndroidConnector connector;
	private PBrickPopupListCallback callback;
	private Activity parentActivity;
	private ProgressDialog conDialog;
	private AlertDialog listDialog;
	private AlertDialog conFailedDialog;
	private PBrickAdapter adapter;
	private PBrick selected;
	private Class<?> target;
	private Drawable nxtIcon;
	private Drawable ev3Icon;
	/**
	 * Reads selected and conDialog, so it must run only after the click handler has set both;
	 * show() is the only place it is started from.
	 */
	private Runnable connectTask = new Runnable() {
		public void run() {
			// The connector reports on the main thread, where the dialogs are closed and shown.
			connector.connect(selected, new PBrickConnectionListener() {
				public void onConnected(BluetoothSocket socket, InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) {
					conDialog.dismiss();
					// target is null when the callback constructor is used, so no activity is
					// launched on that path.
					if(target != null) {
						parentActivity.startActivity(new Intent(parentActivity, target));
					}
					if(callback != null) {
						callback.deviceConnected();
					}
				}

				public void onFailure(PBrickConnectionCodes code) {
					conDialog.dismiss();
					// The failure code is not used; the message names only the selected brick.
					conFailedDialog = new AlertDialog.Builder(parentActivity).setTitle("Connection failed")
							.setMessage("Could not connect to " + selected.getName() + ".")
							.setPositiveButton(android.R.string.ok, null).create();
					conFailedDialog.show();
				}

				// A later disconnect is not handled by this dialog.
				public void onDisconnected() {
				}

				public void onCanceled() {
					conDialog.dismiss();
				}
			});
		}
	};

	/**
	 * Delegates with null icons and a null target, so both icons fall back to the system Bluetooth
	 * icon, and a successful connection only reaches the callback.
	 */
	public PBrickPopupList(Activity parent, PBrickPopupListCallback callback) {
		this(parent, null, null, null);
		this.callback = callback;
	}


	/**
	 * Each icon left null is replaced by the system Bluetooth status icon; target may stay null.
	 * The callback stays null on this path.
	 */
	public PBrickPopupList(Activity parent, Drawable nxtIcon, Drawable ev3Icon, Class<?> target) {
		parentActivity = parent;
		connector = PBrickAndroidConnector.getInstance();
		if(nxtIcon != null) {
			this.nxtIcon = nxtIcon;
		} else {
			this.nxtIcon = parent.getResources().getDrawable(android.R.drawable.stat_sys_data_bluetooth);
		}
		if(ev3Icon != null) {
			this.ev3Icon = ev3Icon;
		} else {
			this.ev3Icon = parent.getResources().getDrawable(android.R.drawable.stat_sys_data_bluetooth);
		}
		this.target = target;
	}


	public void show() {
		// Builds a new adapter on every call, so the list is fetched again and sorted each time
		// the dialog opens.
		adapter = new PBrickAdapter(parentActivity, connector.getPairedPBricks());
		ListView lv = new ListView(parentActivity);
		lv.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selected = adapter.getItem(position);
				// The list dialog is closed before the progress dialog appears, so only one dialog
				// shows at a time.
				if(listDialog != null)listDialog.dismiss();
				// The final true makes the progress indeterminate; the dialog must exist before
				// the thread starts, because connectTask dismisses it.
				conDialog = ProgressDialog.show(parentActivity, "",
						"Connecting " + selected.getName() + ".\n Please wait...", true);
				// The connect call runs on its own thread rather than inside the click handler.
				Thread conThread = new Thread(connectTask);
				conThread.start();
			}
		});
		builder.setTitle("Select device:");
		builder.setView(lv);
		listDialog = builder.create();
		listDialog.show();
	}

	public class PBrickAdapter extends BaseAdapter {
		private List<PBrick> deviceList;
		private Context context;

		public PBrickAdapter(Context context, List<PBrick> deviceList) {
			this.context = context;
			this.deviceList = deviceList;
			// Sorts the list it was given in place, by name and ignoring case, so "ev3b" comes
			// before "NXT1".
			Collections.sort(this.deviceList, new Comparator<PBrick>(){
				public int compare(PBrick pb1, PBrick pb2) {
					return pb1.getName().compareToIgnoreCase(pb2.getName());
				}		
			});

		}

		public int getCount() {
			return deviceList.size();
		}

		public PBrick getItem(int position) {
			return deviceList.get(position);
		}

		public long getItemId(int position) {
			// The id is just the position in the sorted list.
			return position;
		}

		/**
		 * convertView is ignored, so a fresh row view is built on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			PBrick device = deviceList.get(position);
			PBrickAdapterView v = new PBrickAdapterView(context, device);
			return v;
		}
	}

	class PBrickAdapterView extends LinearLayout {
		public PBrickAdapterView(Context context, PBrick device) {
			super(context);
			this.setOrientation(HORIZONTAL);
			this.setPadding(0, 6, 0, 6);

			LinearLayout.LayoutParams Vparams0 = new  LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			Vparams0.setMargins(6, 0, 6, 0);

			ImageView ivLogo = new ImageView(context);
			// Types are compared by identity with PBrickType.NXT() and EV3(); a brick of any other
			// type gets an empty image.
			if(device.getType() == PBrickType.NXT()) {
				ivLogo.setImageDrawable(nxtIcon);
			} else if(device.getType() == PBrickType.EV3()) {
				ivLogo.setImageDrawable(ev3Icon);
			}
			addView(ivLogo, Vparams0);

			// Adding list panel with text
			LinearLayout.LayoutParams PanelVparams = new  LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout PanelV = new LinearLayout(context);
			PanelV.setOrientation(VERTICAL);
			// The name and address are stacked vertically to the right of the icon.
			PanelV.setGravity(Gravity.BOTTOM);

			TextView textName = new TextView(context);
			textName.setTextSize(20);
			textName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			textName.setText(device.getName());
			PanelV.addView(textName);

			TextView textAddress = new TextView(context);
			textAddress.setTextSize(14);
			textAddress.setText(device.getAddress());
			PanelV.addView(textAddress);

			addView(PanelV, PanelVparams);
		}
	}

	/**
	 * Implemented by callers that want to know when a connection from this dialog succeeds.
	 */
	public interface PBrickPopupListCallback {
		void deviceConnected();
	}
}
