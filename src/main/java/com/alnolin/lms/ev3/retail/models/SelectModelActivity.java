/*
 * Fills a pager with model items in onResume: two fixed catalog entries, Tracker and the custom
 * pad, and then one entry for each row of the saved-model cursor. A click on the current page
 * takes one of three routes. A saved model opens CustomControlActivity with its id, and the custom
 * pad opens it with no id. Any other catalog robot is stored in robotActivity and goes through
 * startConnect. startConnect leads to onDeviceSelected, which calls PairingManager.pairDevice with
 * a BluetoothPairingAssist that holds robotActivity. The DeviceConnection and dialog callbacks end
 * each attempt with dismissConnectDialog.
 */
package com.alnolin.lms.ev3.retail.models;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;
import com.alnolin.lms.ev3.protocol.bluetooth.DeviceConnection;
import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.PermissionHelper;
import com.alnolin.lms.ev3.retail.analytics.ConnectionEvent;
import com.alnolin.lms.ev3.retail.analytics.DeviceInfo;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothPairingAssist;
import com.alnolin.lms.ev3.retail.bluetooth.PairingCallback;
import com.alnolin.lms.ev3.retail.bluetooth.PairingManager;
import com.alnolin.lms.ev3.retail.custom.CustomControlActivity;
import com.alnolin.lms.ev3.retail.custom.ModelDatabase;
import com.alnolin.lms.ev3.retail.dialog.ConnectDialogListener;
import com.alnolin.lms.ev3.retail.dialog.ConnectRequestListener;
import com.alnolin.lms.ev3.retail.dialog.ConnectionFailedDialog;
import com.alnolin.lms.ev3.retail.dialog.DeviceSelectDialog;
import com.alnolin.lms.ev3.retail.dialog.DeviceSelectReason;
import com.alnolin.lms.ev3.retail.dialog.PairingTutorialDialogFragment;
import com.alnolin.mindstorms.robotcommander.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * Model selection: the catalog robots, then the custom control pad and the saved custom models,
 * one page each. A robot is opened once the brick is connected; the pad and the saved models open
 * the custom control screen, which connects by itself.
 */
public class SelectModelActivity extends BaseActivity implements DeviceConnection,
		ConnectDialogListener, ConnectRequestListener {

	/** The saved custom models ("_id", "previewImage"), read by ModelPagerAdapter. */
	Cursor modelCursor;
	private ViewPager modelPager;
	private ModelPagerAdapter adapter;
	private ModelDatabase modelDatabase;
	/** The robot screen to open once connected. */
	private Class<? extends Activity> robotActivity;
	/**
	 * The assist of the latest attempt; onPause aborts it.
	 */
	private PairingCallback bluetoothListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_model);
		modelDatabase = new ModelDatabase(this);
		modelPager = (ViewPager) findViewById(R.id.model_pager);
		adapter = new ModelPagerAdapter(this, getLayoutInflater(), new ArrayList<ModelItem>(), this);
		modelPager.setAdapter(adapter);
		// Connecting to a brick and saving photos need these.
		PermissionHelper.requestPermissions(this);
	}

	/**
	 * The saved models are read again each time, since the custom control screen saves on leaving.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The old cursor is closed before the new query, so each resume leaves only one cursor
		// open.
		if (modelCursor != null) {
			modelCursor.close();
		}
		modelCursor = modelDatabase.queryModels();

		ArrayList<ModelItem> items = new ArrayList<ModelItem>();
		items.add(new CatalogModelItem(this, R.drawable.model_tracker, getString(R.string.model_tracker), TrackerActivity.class));
		items.add(new CatalogModelItem(this, R.drawable.model_custom, getString(R.string.model_custom), CustomControlActivity.class));
		// A fresh cursor starts before its first row, so moveToNext visits every saved model once,
		// in query order.
		while (modelCursor.moveToNext()) {
			// Each item keeps its row position in the cursor and the row's _id.
			items.add(new CustomModelItem(this, modelCursor.getPosition(),
					modelCursor.getLong(modelCursor.getColumnIndex(ModelDatabase.COL_ID))));
		}
		adapter.setItems(items);
	}

	@Override
	protected void onPause() {
		if (bluetoothListener != null) {
			bluetoothListener.onPairingAborted();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (modelCursor != null) {
			modelCursor.close();
		}
		// Closed after the cursor that was read from it.
		modelDatabase.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.model_image:
		case R.id.model_preview:
			ModelItem item = adapter.getItem(modelPager.getCurrentItem());
			// Type 1 marks a saved custom model; any other type is cast to CatalogModelItem.
			if (item.getType() == 1) {
				Intent intent = new Intent(this, CustomControlActivity.class);
				intent.putExtra("extra_model_id", ((CustomModelItem) item).id);
				launchActivity(intent);
			} else if (((CatalogModelItem) item).activityClass == CustomControlActivity.class) {
				launchActivity(new Intent(this, CustomControlActivity.class));
			} else {
				robotActivity = ((CatalogModelItem) item).activityClass;
				startConnect();
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * With exactly one paired brick it connects straight away; with none or several it asks the
	 * user to choose.
	 */
	private void startConnect() {
		DeviceInfo.logEvent(ConnectionEvent.START_OUT);

		Set<PBrick> bricks = PairingManager.getInstance().getPairedEv3s();
		// Example: one paired brick connects at once. Two bricks show the list. Zero bricks show
		// the list with the pairing tutorial on top.
		if (bricks.size() == 1) {
			DeviceInfo.logEvent(ConnectionEvent.SINGLE_EV3_IS_PAIRED);
			onDeviceSelected(bricks.iterator().next());
		} else {
			DeviceInfo.logEvent(ConnectionEvent.SELECT_BETWEEN_NEARBY_EV3S);
			// The tag check keeps a second click from opening a second list while one shows.
			if (getSupportFragmentManager().findFragmentByTag("BluetoothSelectDeviceDialog") == null) {
				DeviceSelectDialog dialog = DeviceSelectDialog.newInstance();
				dialog.reason = bricks.size() == 0 ? DeviceSelectReason.NO_PBRICKS_IS_PAIRED
						: DeviceSelectReason.MORE_THAN_ONE_IS_PAIRED;
				dialog.show(getSupportFragmentManager(), "BluetoothSelectDeviceDialog");
				if (bricks.size() == 0) {
					// Over the list: how to pair an EV3, with the config's help link.
					PairingTutorialDialogFragment.newInstance().show(getSupportFragmentManager(), "PairingTutorialDialog");
				}
			}
		}
	}

	/** Pairs the brick if needed, connects to it and then opens the robot screen. */
	@Override
	public void onDeviceSelected(PBrick device) {
		// A new assist for each attempt, given this activity twice and the robot screen to open
		// once connected.
		bluetoothListener = new BluetoothPairingAssist(this, this, robotActivity);
		PairingManager.getInstance().pairDevice(device, bluetoothListener);
	}

	@Override
	public void onConnected(BluetoothSocket socket, InputStream inputStream, OutputStream outputStream) {
		dismissConnectDialog();
	}

	@Override
	public void onConnectionFailed(PBrickConnectionCodes failure) {
		// The failure dialog is skipped while EV3Application reports paused, but the connect
		// dialog is still dismissed.
		if (!EV3Application.isPaused()) {
			new ConnectionFailedDialog().show(getSupportFragmentManager(), "ConnectionFailedDialog");
		}
		dismissConnectDialog();
	}

	@Override
	public void onConnectRequested() {
		// Retry starts over from the paired-brick count, so it can connect directly or show the
		// list again.
		startConnect();
	}

	/** The attempt has ended: the screen is ready for the next. */
	@Override
	public void onRetry() {
		dismissConnectDialog();
	}

	@Override
	public void onCancel() {
		dismissConnectDialog();
	}
}
