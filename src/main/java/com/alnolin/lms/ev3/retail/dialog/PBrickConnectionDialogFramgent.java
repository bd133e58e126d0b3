/*
 * Lists paired EV3 bricks sorted by name and connects to the one the user taps. onCreateDialog
 * gets the paired list and builds an adapter for the inner PBrickDialog. A tap stores the brick,
 * shows a cancelable progress dialog and starts a connection task, which reports back through the
 * PBrickConnectionListener callbacks. Each of the four callbacks dismisses the progress dialog.
 * Success also closes this picker and notifies an optional OnPBrickConnectedListener; failure
 * shows a ConnectionFailedDialog unless the app is paused.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionListener;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionTask;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.pbrick.PBrickUtils;
import com.alnolin.mindstorms.robotcommander.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PBrickConnectionDialogFramgent extends BaseDialogFragment 
implements AdapterView.OnItemClickListener, PBrickConnectionListener {

	private static final String TAG = PBrickConnectionDialogFramgent.class.getSimpleName();

	private PBrickAndroidConnector mPBrickConnector;
	private PBrick mSelectedPBrick;
	private PBrickAdapter adapter;
	/**
	 * Created on each tap; each callback dismisses it, so the callbacks expect a tap to have
	 * happened first.
	 */
	private ProgressDialog mConnectingDialog;
	private PBrickConnectionTask mConnectionTask;
	private OnPBrickConnectedListener mOnPBrickConnectedListener;
	private static final String ARG_TARGET = "target";
	/**
	 * Read from the arguments in onCreate and passed to the connect helper with the chosen brick.
	 */
	private Class<? extends Activity> mTargetActivity;

	public static PBrickConnectionDialogFramgent newInstance(Class<? extends Activity> target) {
		PBrickConnectionDialogFramgent f = new PBrickConnectionDialogFramgent();

		Bundle args = new Bundle();
		args.putSerializable(ARG_TARGET, target);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

		mPBrickConnector = PBrickAndroidConnector.getInstance();

		mTargetActivity = (Class<? extends Activity>) getArguments().getSerializable(ARG_TARGET);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The paired list is fetched each time the dialog is built, and the adapter then sorts it.
		final ArrayList<PBrick> pbricks = PBrickUtils.getPairedEV3s();

		adapter = new PBrickAdapter(getActivity(), pbricks);

		return new PBrickDialog(getActivity(), adapter, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// position indexes the sorted list, which matches the rows on screen.
		mSelectedPBrick = adapter.getItem(position);

		mConnectingDialog = ProgressDialog.show(getActivity(),
				"", "Connecting " + mSelectedPBrick.getName() + ".\n Please wait...", true);
		// Cancel goes to this fragment's onCancel, which tells the progress dialog apart from the
		// picker.
		mConnectingDialog.setCancelable(true);
		mConnectingDialog.setOnCancelListener(this);

		mConnectionTask = PBrickUtils.connectToPBrick(getActivity(), mPBrickConnector, mSelectedPBrick, mTargetActivity, this);
	}

	public void setOnPBrickConnectedListener(OnPBrickConnectedListener listener) {
		mOnPBrickConnectedListener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog interrupts the task with cancel(true); any other dialog
		// gets the default cancel handling.
		if (dialog.equals(mConnectingDialog)) {
			if (mConnectionTask != null) {
				mConnectionTask.cancel(true);
			}
		} else {
			super.onCancel(dialog);
		}
	}

	@Override
	public void onConnected(BluetoothSocket socket,
			InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) {
		Log.d(TAG, "onConnected");
		// Both dialogs close before the listener is notified.
		mConnectingDialog.dismiss();
		dismiss();

		if (mOnPBrickConnectedListener != null) {
			mOnPBrickConnectedListener.onPBrickConnected();
		}
	}

	@Override
	public void onFailure(PBrickConnectionCodes code) {
		Log.d(TAG, "onFailure");
		// Skipped while the app is paused; the progress dialog closes either way, and the picker
		// stays open for another try.
		if (!EV3Application.isPaused()) {
			ConnectionFailedDialog f = new ConnectionFailedDialog();
			f.show(getFragmentManager(), "ConnectionFailedDialog");
		}
		mConnectingDialog.dismiss();
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");
		mConnectingDialog.dismiss();
		// Unlike a failure, a disconnect also closes the picker.
		dismiss();
		Log.d(TAG, "onDisconnected END");
	}

	@Override
	public void onCanceled() {
		Log.d(TAG, "onCanceled");
		// Cancel keeps the picker open so the user can choose another brick.
		mConnectingDialog.dismiss();
	}

	public class PBrickAdapter extends BaseAdapter {
		private Context context;
		private List<PBrick> deviceList;

		public PBrickAdapter(Context context, List<PBrick> deviceList) {
			this.context = context;
			this.deviceList = deviceList;

			// Sorts by name, ignoring case; the list object passed in is the one sorted.
			Collections.sort(this.deviceList, new Comparator<PBrick>() {
				@Override
				public int compare(PBrick pb1, PBrick pb2) {
					return pb1.getName().compareToIgnoreCase(pb2.getName());
				}

			});
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public PBrick getItem(int position) {
			return deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PBrick device = deviceList.get(position);

			LinearLayout v = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.item_ev3, parent, false);

			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(device.getName());

			TextView mac = (TextView) v.findViewById(R.id.mac);
			mac.setText(device.getAddress());

			return v;
		}
	}

	/**
	 * Hosts the list with the transparent theme; the adapter and listener come from the fragment,
	 * so taps reach its onItemClick.
	 */
	private static class PBrickDialog extends BaseDialog {

		private ListView mPBrickList;
		private PBrickAdapter mAdapter;
		private AdapterView.OnItemClickListener mListener;

		public PBrickDialog(Context context, PBrickAdapter adapter, AdapterView.OnItemClickListener listener) {
			super(context, R.style.Theme_Trans);

			mAdapter = adapter;
			mListener = listener;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.frag_pbrick_connection_dialog);

			mPBrickList = (ListView) findViewById(R.id.pbrick_list);
			mPBrickList.setAdapter(mAdapter);

			mPBrickList.setOnItemClickListener(mListener);
		}
	}

	/**
	 * Notified when a connection succeeds, after both dialogs are dismissed.
	 */
	public interface OnPBrickConnectedListener {
		void onPBrickConnected();
	}
}
