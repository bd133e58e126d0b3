/*
 * Shows a grid of remote-control widgets that the user arranges in edit mode, saves to a model
 * database, and then uses to drive an EV3 brick over Bluetooth. Pressing the edit button calls
 * startConnect, which pairs with a brick directly or through a selection dialog. connectToDevice
 * compiles the widgets into a program, and onConnected uploads that program and starts a 100 ms
 * timer that pushes write-widget values to the brick. Event widgets send memory writes through
 * eventOccured. Errors and disconnects cancel the timer, stop the program and return the grid to
 * edit mode. The widgets list and the grid share widget object ids, so each model can be matched
 * to its view.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.alnolin.lms.ev3.comm.EV3DirectCommand;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;
import com.alnolin.lms.ev3.protocol.bluetooth.DeviceConnection;
import com.alnolin.lms.ev3.protocol.bluetooth.DeviceStore;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.protocol.ErrorCode;
import com.alnolin.lms.ev3.protocol.ErrorListener;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation;
import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.analytics.ConnectionEvent;
import com.alnolin.lms.ev3.retail.analytics.DeviceInfo;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothPairingAssist;
import com.alnolin.lms.ev3.retail.bluetooth.PairingCallback;
import com.alnolin.lms.ev3.retail.bluetooth.PairingManager;
import com.alnolin.lms.ev3.retail.custom.widget.CustomControlWidgetObject;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCEventWidgetListener;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCPullWidget;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCVarWriteWidget;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCWidget;
import com.alnolin.lms.ev3.retail.dialog.ConnectDialogListener;
import com.alnolin.lms.ev3.retail.dialog.ConnectRequestListener;
import com.alnolin.lms.ev3.retail.dialog.ConnectionFailedDialog;
import com.alnolin.lms.ev3.retail.dialog.DeviceSelectDialog;
import com.alnolin.lms.ev3.retail.dialog.DeviceSelectReason;
import com.alnolin.lms.ev3.retail.dialog.WrongModeDialog;
import com.alnolin.mindstorms.robotcommander.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/*
@ this activity holds the grid that can be used to build customized RCs
@ the grid is populated with the widgets of a saved model from the database
@ it can be in 2 modes: EDIT (widgets cannot be used, buttons etc. are not active) and CONNECTED (widgets are in USE mode)
*/

public class CustomControlActivity extends BaseActivity implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		DeviceConnection, ErrorListener, CustomControlFragmentListener,
		WidgetPlacer, I_RCEventWidgetListener, ConnectDialogListener, ConnectRequestListener{

	/**
	 * Used as the log tag and as the wake-lock tag.
	 */
	static final String TAG = CustomControlActivity.class.getSimpleName();
	/**
	 * The shared Ev3Client instance; onCreate registers this activity as its error listener, so
	 * link errors arrive in onError.
	 */
	private Ev3Client connection;

	/**
	 * Set true only in onConnected once the link is up, and cleared by resetConnected; onDismiss
	 * and disconnect read it to tell a live session from a pending one.
	 */
	boolean connected;
	Button edit;
	CustomControlGrid widgetGrid;
	/**
	 * -1 means no saved model; saveModel deletes the old model and stores the new id returned by
	 * insertModel.
	 */
	private long modelId;
	/**
	 * The grid cell picked for a new widget; non-null means the picker fragment is open.
	 * onControlSaved places the widget here, and the value survives recreation under
	 * "state_adding".
	 */
	private GridPosition pendingLocation;
	private ProgramCompiler commandBuilder;
	/**
	 * The model whose editor fragment is open; showWidgetEditor pushes it back into the editor and
	 * onControlDeleted removes it.
	 */
	private WidgetObject selectedWidget;

	/**
	 * Recreated by startPullTimer; cancelled by onPause, onDestroy and disconnect.
	 */
	private Timer pullTimer;

	private PowerManager pm;
	/**
	 * A screen-bright lock that is held between onResume and onPause.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Widget models in insertion order; each model's object id keys its view position in the grid,
	 * which saveModel and onSaveInstanceState use to look up locations.
	 */
	private ArrayList<WidgetObject> widgets;

	/**
	 * The upload task of the current connection, created in onConnected and cancelled on error or
	 * destroy.
	 */
	private ProgramUploadTask downloadTask;

	/**
	 * The pairing callback of the latest connect attempt; onPause tells it the pairing was
	 * aborted.
	 */
	private PairingCallback bluetoothListener;

	// returns true if any fragment was dismissed.
	private boolean dismissFragments() {
		// The picker is checked first and the editor second. For example, a back press while the
		// picker is open only closes the picker and returns true, so the caller neither saves nor
		// leaves.
		boolean fragmentsDismissed = true;
		if (pendingLocation != null) { // placing a widget with the
										// CustomControlPagerFragment
			hideWidgetPicker();
			pendingLocation = null;
		} else if (getSupportFragmentManager().findFragmentByTag("frag_edit") != null) { // currently
													// placing
													// or
													// editing
													// a
													// widget
			showWidgetEditor();
		} else {
			// Nothing was open, which lets the caller go on to save and close.
			fragmentsDismissed = false;
		}
		return fragmentsDismissed;
	}

	/**
	 * Posted with runOnUiThread because Bluetooth and error callbacks call this off the UI thread;
	 * drawable level 1 marks edit mode on the edit button.
	 */
	final void enterEditMode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				widgetGrid.setEditMode(true);
				edit.getBackground().setLevel(1);
			}
		});
	}

	/**
	 * Mirror of enterEditMode: the grid leaves edit mode and the button drawable goes back to
	 * level 0.
	 */
	private void exitEditMode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				widgetGrid.setEditMode(false);
				edit.getBackground().setLevel(0);
			}
		});
	}

	/**
	 * The "frag_picker" tag is how hideWidgetPicker finds this fragment again.
	 */
	private void showWidgetPicker() {
		Fragment newFragment = CustomControlPagerFragment.newInstance();

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_area, newFragment,
				"frag_picker")
				.setTransition(4097 /* open transition */).commit();
	}

	/**
	 * Called from dismissFragments and onControlSaved, both of which expect the picker to be
	 * present.
	 */
	private void hideWidgetPicker() {
		Fragment removeFrag = getSupportFragmentManager().findFragmentByTag("frag_picker");
		getSupportFragmentManager()
				.beginTransaction()
				.remove(removeFrag)
				.setTransition(8194 /* close transition */)
				.commit();
	}

	/**
	 * Closes the editor fragment, first handing it the selected model through updateWidgetObject;
	 * if no editor is open it does nothing.
	 */
	private void showWidgetEditor() {
		CustomControlFragment editor = (CustomControlFragment) getSupportFragmentManager()
				.findFragmentByTag("frag_edit");
		if (editor != null) {
			if (selectedWidget != null) {
				editor.updateWidgetObject((CustomControlWidgetObject) selectedWidget);
			}
			getSupportFragmentManager().beginTransaction().remove(editor)
					.setTransition(8194 /* close transition */).commit();
		}
	}

	/**
	 * cancel(true) lets the running upload be interrupted; a task that is already cancelled is
	 * left alone.
	 */
	private void cancelDownloadProgram() {
		Log.i(TAG, "cancelDownloadProgram");
		if (downloadTask != null) {
			if (downloadTask.isCancelled() == false) {
				downloadTask.cancel(true);
			}
		}
	}

	/**
	 * Any earlier timer is cancelled first so that only one polling timer runs; the first poll
	 * comes 100 ms after the call and then repeats every 100 ms.
	 */
	private void startPullTimer() {
		if (pullTimer != null) {
			pullTimer.cancel();
			pullTimer.purge();
			pullTimer = null;
		}
		pullTimer = new Timer();
		pullTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					on100msPull();
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (IOException e) {
					// A sensor's reply wait ends with this when the link is lost; polling ends.
					Log.e(TAG, e.getMessage(), e);
					// This is TimerTask.cancel, which stops later runs of this task; the Timer
					// itself is cancelled later by disconnect, onPause or onDestroy.
					cancel();
				}
			}
		}, 100, 100);
	}

	/**
	 * Runs on the timer thread. Each write widget's variables are sent as one direct command per
	 * widget, on a list of its own. Pull widgets send their own reads; the operations they return
	 * are not sent again.
	 */
	final void on100msPull() throws InterruptedException, IOException {
		// If this should happen (which it shouldn't), just log it
		if (!connection.isConnected()) {
			Log.w(TAG, "on100msPull: We are not connected!");
			return;
		}

		// One scratch INT8 variable is reused for every value: each value is moved into it, then
		// memoryWrite copies it out.
		EV3VariableINT8 var8 = new EV3VariableINT8(false, false);

		int[] widgetVars = null;
		int[] widgetVarValues = null;
		int varAddr = 0;
		int varValue = 0;

		// Loop through all the widgets
		for (int i = 0; i < widgets.size(); i++) {
			// A fresh list per widget keeps one widget's writes apart from the next widget's.
			EV3OperationList ol = new EV3OperationList();
			I_RCWidget widget = widgets.get(i).asI_RCWidget();
			// If the widget is a WriteWidget do the following
			if (widget instanceof I_RCVarWriteWidget) {
				I_RCVarWriteWidget wwidget = (I_RCVarWriteWidget) widget;
				// Get the variable addresses and values of this widget
				widgetVars = wwidget.getWriteVarAllocations();
				widgetVarValues = wwidget.getWriteVarValues();
				for (int wid = 0; wid < widgetVars.length; wid++) {
					varAddr = widgetVars[wid];
					varValue = widgetVarValues[wid];
					ol.add(EV3MoveOperation.move(new EV3ConstantINT8(varValue),
							var8));
					ol.add(EV3VMOperation.memoryWrite(
							EV3VMOperation.EV3ProgramID.USER_SLOT,
							new EV3ConstantINT16(0), new EV3ConstantINT32(
									varAddr), new EV3ConstantINT32(1), var8));
					Log.d("RC_Pull", "Global[" + varAddr + "] = " + varValue);
				}

				try {
					EV3DirectCommand ddc = ol.toEV3DirectCommand(
							connection.nextSequence(), true);
					connection.send(ddc.getBytes());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					this.onError(ErrorCode.IO_EXCEPTION,
							"Error pulling from EV3.");
				}
			}
			// If the widget is a PullWidget do the following
			if (widget instanceof I_RCPullWidget) {
				I_RCPullWidget pwidget = (I_RCPullWidget) widget;
				// The pull widget receives the connection itself.
				ol.add(pwidget.getPullOperation(connection));
			}
		}
		Log.d("RC_Pull", "Sending message!");

	}

	/**
	 * Updates the flag and every widget together, so widgets stop acting as live controls.
	 */
	private void resetConnected() {
		connected = false;
		setWidgetsConnected(connected);
	}

	/**
	 * Keeps the list order, which is the order commandBuilder.compile sees the widgets in.
	 */
	private static ArrayList<I_RCWidget> toRCWidgets(
			ArrayList<WidgetObject> widgets) {
		ArrayList<I_RCWidget> list = new ArrayList<I_RCWidget>();
		for (WidgetObject widget : widgets) {
			list.add(widget.asI_RCWidget());
		}
		return list;
	}

	/**
	 * Rebuilds the grid from the model's saved control rows. A row whose data fails to parse is
	 * logged and skipped, so the rest of the model still loads.
	 */
	private void loadModel(long modelId) {
		Cursor c = null;
		ModelDatabase db = new ModelDatabase(this);
		c = db.queryControls(modelId);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					int type = c.getInt(c
							.getColumnIndex("type"));
					int row = c.getInt(c
							.getColumnIndex("row"));
					int col = c.getInt(c
							.getColumnIndex("col"));
					String data = c.getString(c
							.getColumnIndex("data"));
					try {
						WidgetObject widget = CustomControlWidgetObject.createFromSavedData(data);
						// GridPosition takes the column first, then the row.
						GridPosition position = new GridPosition(col, row);

						widgets.add(widget);
						GridWidget widgetView = widget.makeView(this);

						widgetGrid.addWidgetAt(widgetView, position);

					} catch (Exception e) {
						Log.w(TAG, "could not read saved widget", e);
					}
				} while (c.moveToNext());
			}
		}

		if (c != null) {
			c.close();
		}

		db.close();
	}

	/**
	 * Replaces the list made in onCreate. Only ids present in the saved locations map are
	 * restored, and each id's JSON is read from the configs map stored alongside it by
	 * onSaveInstanceState.
	 */
	private void restoreWidgets(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		HashMap<String, GridPosition> currentLocations = (HashMap<String, GridPosition>) savedInstanceState
				.getSerializable("currentLocations");
		Set<String> widgetModelKeys = currentLocations.keySet();

		// create a new widgets
		widgets = new ArrayList<WidgetObject>();

		@SuppressWarnings("unchecked")
		HashMap<String, String> widgetConfigs = (HashMap<String, String>) savedInstanceState
				.getSerializable("widgetConfigs");

		for (String widgetKey : widgetModelKeys) {
			String widgetState = widgetConfigs.get(widgetKey);
			WidgetObject widget = CustomControlWidgetObject
					.createFromSavedData(widgetState);
			widgets.add(widget);
			GridPosition pos = currentLocations.get(widgetKey);
			GridWidget widgetView = widget.makeView(this);

			widgetGrid.addWidgetAt(widgetView, pos);
		}
	}

	/**
	 * Looks for the dialog by tag first, so repeated connect requests do not stack dialogs; the
	 * reason is set only when a new dialog is created.
	 */
	private void showDeviceSelectDialog(DeviceSelectReason reason) {
		Log.i(TAG, "Shows the selection dialog");
		DeviceSelectDialog dialog = (DeviceSelectDialog) getSupportFragmentManager()
				.findFragmentByTag("BluetoothSelectDeviceDialog");
		if (dialog == null) {
			dialog = DeviceSelectDialog.newInstance();
			dialog.reason = reason;
			dialog.show(getSupportFragmentManager(),
					"BluetoothSelectDeviceDialog");
		}
	}

	/**
	 * Compiles before pairing so that commandBuilder already holds the program that onConnected
	 * hands to ProgramUploadTask.
	 */
	private void connectToDevice(PBrick brick) {
		ArrayList<I_RCWidget> ctrls = toRCWidgets(widgets);
		commandBuilder.compile(ctrls);

		bluetoothListener = new BluetoothPairingAssist(this, this, null);
		PairingManager.getInstance().pairDevice(brick, bluetoothListener);
		// Edit mode is left at once; onConnectionFailed, onCancel, onRetry and onError put the
		// grid back into it.
		exitEditMode();
	}

	/**
	 * Walks the same list that saveModel and on100msPull use, so all widgets share one connected
	 * state.
	 */
	private void setWidgetsConnected(boolean connected) {
		for (int i = 0; i < widgets.size(); i++) {
			((I_RCWidget) widgets.get(i)).setConnected(connected);
		}
	}

	/**
	 * With exactly one paired brick it connects straight away; with zero or two or more it shows
	 * the selection dialog, passing the matching reason.
	 */
	private void startConnect() {
		DeviceInfo.logEvent(ConnectionEvent.START_OUT);

		PairingManager pairingManager = PairingManager.getInstance();
		Set<PBrick > bricks = pairingManager.getPairedEv3s();
		if (bricks.size() == 1) {
			DeviceInfo.logEvent(ConnectionEvent.SINGLE_EV3_IS_PAIRED);
			connectToDevice(bricks.iterator().next());
		} else {
			DeviceInfo.logEvent(ConnectionEvent.SELECT_BETWEEN_NEARBY_EV3S);
			if (bricks.size() == 0) {
				showDeviceSelectDialog(DeviceSelectReason.NO_PBRICKS_IS_PAIRED);
			} else {
				showDeviceSelectDialog(DeviceSelectReason.MORE_THAN_ONE_IS_PAIRED);
			}
		}
	}

	/**
	 * Saving deletes the old model and inserts a new one, so the database is replaced rather than
	 * updated. With an empty grid the old model is deleted, nothing is inserted, and modelId keeps
	 * its old value.
	 */
	private void saveModel() {
		ModelDatabase modelDB = new ModelDatabase(this);

		if (modelId != -1) {
			modelDB.deleteModel(modelId);
		}

		if (widgetGrid.getWidgetLocations().size() == 0) {
			Log.v(TAG, "no widgets to save");
		} else {
			// This relies on the drawing cache that onCreate enabled; the preview is stored as a
			// JPEG at quality 60.
			Bitmap bitmap = widgetGrid.getDrawingCache(true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			byte[] preview = baos.toByteArray();

			modelId = modelDB.insertModel(preview);

			HashMap<String, GridPosition> locationMap = widgetGrid
					.getWidgetLocations();
			// Each model is paired with its grid cell by object id; a model that has no cell is
			// logged and not written.
			for (int i = 0; i < widgets.size(); i++) {
				WidgetObject widget = widgets.get(i);
				String id = widget.getWidgetObjectId();
				int widgetType = widget.getWidgetType();
				String json = widget.getJsonString(new Gson());

				GridPosition location = locationMap.get(id);
				if (location != null) {
					modelDB.insertControl(modelId, widgetType, location.row,
							location.col, json);
				} else {
					Log.e(TAG,
							"Location for widget was null. widgetId: "
									+ id);
				}
			}

			modelDB.close();
		}
	}




	/**
	 * Runs on the caller's thread and blocks it for one second. The order is: send the
	 * mobile-device command, start the upload, dismiss the dialog, wait, request versions, then
	 * mark the session live only if the link is still up.
	 */
	@Override
	public void onConnected(BluetoothSocket socket, InputStream is,
			OutputStream os) {
		// Send the mobile device command before uploading the program
		try {
			connection.send(DeviceStore.getMobileDevice());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			this.onError(ErrorCode.IO_EXCEPTION, "Error communicating with EV3.");
		}

		downloadTask = new ProgramUploadTask(connection,
				commandBuilder);
		// The upload task is given the brick file path to write the compiled program to.
		downloadTask.execute("/mnt/ramdisk/prjs/mobile.rbf");

		this.dismissConnectDialog();

		try {
			Thread.sleep(1 * 1000);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}

		// Request version information from the brick
		DeviceInfo.requestVersions();

		if (connection.isConnected()) {
			connected = true;
			startPullTimer();

			// setWidgetsConnected touches widget views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setWidgetsConnected(connected);
				}
			});
		}
	}

	/**
	 * The failure dialog is shown only while the application is not paused; the connect dialog is
	 * dismissed and edit mode is restored in every case.
	 */
	@Override
	public void onConnectionFailed(PBrickConnectionCodes reason) {
		if (!EV3Application.isPaused()) {
			new ConnectionFailedDialog().show(getSupportFragmentManager(),
					"ConnectionFailedDialog");
		}
		this.dismissConnectDialog();
		enterEditMode();
	}


	/**
	 * Synchronized on this activity, like disconnect. A message equal to "iOS protocol detected!"
	 * also shows the wrong-mode dialog once. While the activity is not finishing, every error
	 * cancels the upload, disconnects and returns to edit mode.
	 */
	@Override
	public synchronized void onError(ErrorCode code, String message) {
		Log.i(TAG, "onConnectionError: " + code.toString() + " - " + message);
		if ("iOS protocol detected!".equals(message)) {
			DeviceInfo.logEvent(ConnectionEvent.DETECTS_WRONG_MODE_DURING_CONNECT);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WrongModeDialog.showOnce(getSupportFragmentManager());
				}
			});
		}

		if (this.isFinishing() == false) {
			cancelDownloadProgram();

			disconnect();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enterEditMode();
				}
			});
		}

	}

	/**
	 * Paired and unpaired choices both go to connectToDevice; only the logged event differs.
	 */
	@Override
	public void onDeviceSelected(PBrick brick) {
		/*
		 * Log the choice
		 */
		PairingManager pairingManager = PairingManager.getInstance();

		if (pairingManager.isPaired(brick)) {
			DeviceInfo.logEvent(ConnectionEvent.SELECTED_PAIRED_EV3);
		} else {
			DeviceInfo.logEvent(ConnectionEvent.SELECTED_UNPAIRED_EV3);
		}


		connectToDevice(brick);


	}

	/**
	 * Records the tapped cell and opens the picker; onControlSaved later places the new widget in
	 * that cell.
	 */
	@Override
	public void moveWidget(CustomControlGrid g, GridPosition pos) {
		pendingLocation = pos;
		showWidgetPicker();
	}

	/**
	 * Finds the model whose object id matches the tapped view, keeping the last match if ids
	 * repeat, and opens an editor for it. A view with no matching model opens nothing.
	 */
	@Override
	public void placeWidget(CustomControlGrid g, GridPosition pos,
			GridWidget widget) {
		String objectId = widget.getWidgetObjectId();
		WidgetObject match = null;

		for (WidgetObject next : widgets) {
			if (next.getWidgetObjectId()
					.equals(objectId)) {
				match = next;
			}
		}

		if (match != null) {
			selectedWidget = match;
			CustomControlFragment editor = CustomControlFragment
					.newEditInstance(match);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_area, editor,
					"frag_edit").setTransition(4097 /* open transition */)
					.commit();
		}
	}

	/**
	 * Builds the model from the fragment, adds it to the list and to the grid at pendingLocation,
	 * then clears pendingLocation because the picker is now closed.
	 */
	@Override
	public void onControlSaved(CustomControlFragment listener) {
		hideWidgetPicker();
		WidgetObject newWidget = listener.buildWidgetObject();
		GridWidget widgetView = newWidget.makeView(this);

		widgets.add(newWidget);
		widgetGrid.addWidgetAt(widgetView, pendingLocation);
		pendingLocation = null;
	}

	@Override
	public void onRetry() {
		enterEditMode();
	}


	/**
	 * Removes the selected model from both the grid (by id) and the list, then closes the editor;
	 * because selectedWidget is null by then, nothing is pushed back into the editor.
	 */
	@Override
	public void onControlDeleted(CustomControlFragment listener) {
		if (selectedWidget != null) {
			widgetGrid.removeWidgetsById(selectedWidget
					.getWidgetObjectId());
			widgets.remove(selectedWidget);
			selectedWidget = null;
		}
		showWidgetEditor();
	}

	/**
	 * The widget's index is passed to commandBuilder.buildMemoryWriteCommand with a fresh sequence
	 * number; a send failure goes through onError, which disconnects.
	 */
	@Override
	public void eventOccured(int index) {
		try {
			connection.send(commandBuilder.buildMemoryWriteCommand(connection.nextSequence(), index));
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			this.onError(ErrorCode.IO_EXCEPTION, "Error communicating with EV3.");
		}
	}


	/**
	 * Closing a dialog without a live session puts the grid back into edit mode.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!connected) {
			enterEditMode();
		}
	}

	@Override
	public void onCancel() {
		this.dismissConnectDialog();
		enterEditMode();
	}

	@Override
	public void onConnectRequested() {
		startConnect();
	}

	/**
	 * The edit button toggles the session: in edit mode it starts connecting; otherwise it shows
	 * the disconnect dialog and disconnects.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
			if (widgetGrid.isEditMode()) {
				startConnect(); //start the connection cycle
			} else {
				//stop programs and disconnect
				showDisconnectDialog();
				disconnect();
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Open fragments are closed first; only when none is open does it leave edit mode, save the
	 * model and exit.
	 */
	@Override
	public void onBackPressed() {
		if (!dismissFragments()) {
			exitEditMode();
			saveModel();
			super.onBackPressed();
		}
	}

	/**
	 * Saved instance state wins over the intent's model id. The drawing cache is enabled here
	 * because saveModel takes its preview from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom);

		widgetGrid = (CustomControlGrid) findViewById(R.id.custom_control_grid);
		widgetGrid.setListener(this);
		widgetGrid.setDrawingCacheEnabled(true);

		widgets = new ArrayList<WidgetObject>();

		edit = (Button) findViewById(R.id.edit);
		edit.setVisibility(View.VISIBLE);
		edit.setOnClickListener(this);
		setExtraView(edit);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);

		commandBuilder = new ProgramCompiler();

		connection = Ev3Client.getInstance();
		connection.setErrorListener(this);

		// check if we've resumed this activity and restore its state.
		if (savedInstanceState != null) {
			pendingLocation = (GridPosition) savedInstanceState
					.getSerializable("state_adding");
			// A missing key gives -1, which means no saved model.
			modelId = savedInstanceState.getLong("extra_model_id", -1);
			restoreWidgets(savedInstanceState);

		} else {
			Intent intent = getIntent();
			modelId = intent.getLongExtra("extra_model_id", -1);

			if (modelId != -1) {
				loadModel(modelId);
			}
		}

		// Every launch starts in edit mode, whether its widgets came from saved state or from the
		// database.
		enterEditMode();

	}

	/**
	 * If the link is up, it stops the program, waits one second and then disconnects; any timer
	 * and upload are cancelled first.
	 */
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy start");

		cancelDownloadProgram();

		if (this.pullTimer != null) {
			pullTimer.cancel();
		}

		if (this.connection.isConnected()) {
			try {
				Log.v(TAG, "onDestroy stop program");
				this.connection.stopProgram();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			Log.v(TAG, "onDestroy disconnect");
			this.connection.disconnect();
		}

		Log.v(TAG, "onDestroy super");
		super.onDestroy();
		Log.v(TAG, "onDestroy end");
	}

	/**
	 * The timer is cancelled but the field keeps its reference; startPullTimer in onResume
	 * replaces it. Any pairing still in progress is told it was aborted.
	 */
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause start");

		if (wakeLock.isHeld())
			wakeLock.release();

		if (this.pullTimer != null) {
			this.pullTimer.cancel();
			this.pullTimer.purge();
		}

		if (this.bluetoothListener != null) {
			this.bluetoothListener.onPairingAborted();
		}

		super.onPause();

		Log.v(TAG, "onPause end");
	}

	/**
	 * Polling restarts only when the shared connection is still up.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		wakeLock.acquire();

		if (connection.isConnected() == true) {
			startPullTimer();
		}
	}

	/**
	 * The keys here must match those read in onCreate and restoreWidgets. Configs and locations
	 * are both keyed by widget object id, which is how restoreWidgets pairs them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("state_adding", pendingLocation);
		outState.putLong("extra_model_id", modelId);

		// these are widget locations
		outState.putSerializable("currentLocations",
				widgetGrid.getWidgetLocations());

		Gson gson = new Gson();
		HashMap<String, String> configs = new HashMap<String, String>();

		for (int i = 0; i < widgets.size(); i++) {
			WidgetObject widget = widgets.get(i);
			String json = widget.getJsonString(gson);
			configs
					.put(widget.getWidgetObjectId(), json);
		}

		outState.putSerializable("widgetConfigs", configs);

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Same flow as onBackPressed: fragments close first, then it saves and closes.
	 */
	@Override
	protected void onCloseClicked() {
		if (!dismissFragments()) {
			exitEditMode();
			saveModel();
			super.onCloseClicked();
		}
	}

	/**
	 * Synchronized with onError. The timer is stopped and released; the program is stopped only
	 * when this activity had marked the session connected. Edit mode is restored on the UI thread,
	 * and the disconnect dialog is shown if the shared client still reports a connection.
	 */
	protected synchronized void disconnect() {

		if (this.pullTimer != null) {
			pullTimer.cancel();
			pullTimer.purge();
			pullTimer = null;
		}

		if ((this.connection != null) && this.connection.isConnected()) {
			if(this.connected) {
				try {
					this.connection.stopProgram();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage());
				}
			}

			this.connection.disconnect();
		}


		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enterEditMode();
				// still connected: show the disconnect dialog
				if(Ev3Client.getInstance().isConnected()){
					showDisconnectDialog();
				}
			}
		});

		resetConnected();

	}
}
