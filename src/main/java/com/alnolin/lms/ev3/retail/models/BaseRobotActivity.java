/*
 * Ties a robot screen to the shared Ev3Client. onCreate makes the screen the error listener. If
 * the brick is connected, it starts a DownloadProgramTask over getToolFiles; if not, it finishes
 * at once. onResume starts the drive timer and onPause cancels it. onDestroy cancels any download,
 * and only when the activity is really finishing does it stop the program and disconnect. An error
 * is logged, then handled on the UI thread: the timer, the download and the link are torn down,
 * followed by either a toast and transitionBack or the wrong-mode dialog.
 */
package com.alnolin.lms.ev3.retail.models;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.protocol.ErrorCode;
import com.alnolin.lms.ev3.protocol.ErrorListener;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.analytics.ConnectionEvent;
import com.alnolin.lms.ev3.retail.analytics.DeviceInfo;
import com.alnolin.lms.ev3.retail.dialog.ConnectDialogListener;
import com.alnolin.lms.ev3.retail.dialog.WrongModeDialog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity of a robot screen, opened once the brick is connected: it downloads the screen's
 * program files and starts its program (DownloadProgramTask, with progress dialog 0), calls
 * sendDriveCommand every 100 ms while shown, and on leaving stops the program and disconnects.
 * A link error stops the download, closes the link and leads back to model selection.
 */
public abstract class BaseRobotActivity extends BaseActivity implements ProgramListener, ErrorListener,
		ConnectDialogListener {

	static final String TAG = BaseRobotActivity.class.getSimpleName();
	private Ev3Client connection;
	private DownloadProgramTask downloadTask;
	/**
	 * Non-null only from onResume until onPause or an error stops it.
	 */
	private Timer driveTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connection = Ev3Client.getInstance();
		connection.setErrorListener(this);
		if (connection.isConnected()) {
			downloadTask = new DownloadProgramTask(this, connection);
			downloadTask.execute(getToolFiles());
		} else {
			Log.w(TAG, "EV3 not connected!");
			finish();
		}
	}

	/**
	 * Keeps the screen on and the screen in portrait while the robot is driven.
	 */
	protected void setupWindow() {
		setPortraitOrientation();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No timer starts while the link is down, so sendDriveCommand runs only when the brick was
		// connected at resume time.
		if (connection.isConnected()) {
			driveTimer = new Timer();
			driveTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendDriveCommand();
				}
			}, 100, 100);
		}
	}

	@Override
	protected void onPause() {
		stopDriveTimer();
		super.onPause();
	}

	private void stopDriveTimer() {
		if (driveTimer != null) {
			// Setting the field to null makes onResume create a fresh Timer, since a cancelled
			// Timer cannot schedule again.
			driveTimer.cancel();
			driveTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (downloadTask != null) {
			// the task's callbacks then leave the destroyed screen's dialog alone
			downloadTask.activityRef.clear();
			downloadTask.cancel(true);
			downloadTask = null;
		}
		// A configuration change keeps the program running and the link open.
		if (isFinishing() && connection.isConnected()) {
			try {
				connection.stopProgram();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			connection.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public synchronized void onError(ErrorCode code, final String message) {
		Log.i(TAG, "onConnectionError: " + code.toString() + " - " + message);
		// Only this exact message text takes the wrong-mode path; any other message, even one
		// differing in case, gets the toast.
		final boolean wrongMode = "iOS protocol detected!".equals(message);
		if (wrongMode) {
			DeviceInfo.logEvent(ConnectionEvent.DETECTS_WRONG_MODE_DURING_CONNECT);
		}
		// Toasts, fragment transactions and activity transitions belong on the UI thread, so the
		// teardown is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing screen is skipped here; onDestroy stops the program and disconnects
				// for it.
				if (isFinishing()) {
					return;
				}
				stopDriveTimer();
				if (downloadTask != null) {
					downloadTask.cancel(true);
					downloadTask = null;
				}
				connection.disconnect();
				// After the wrong-mode dialog, closing it leads back (onRetry).
				if (!wrongMode) {
					Toast.makeText(BaseRobotActivity.this, message, Toast.LENGTH_LONG).show();
					transitionBack();
				} else {
					WrongModeDialog.showOnce(getSupportFragmentManager());
				}
			}
		});
	}

	@Override
	public void onRetry() {
		// Closing the wrong-mode dialog lands here and leaves the robot screen.
		transitionBack();
	}

	/**
	 * Empty, like onCancel below: this screen takes no action on a device choice or a cancelled
	 * attempt.
	 */
	@Override
	public void onDeviceSelected(PBrick device) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0, the download progress dialog, is built here; every other id goes to the
		// superclass.
		if (id != 0) {
			return super.onCreateDialog(id);
		}
		// Cancelling the download closes the screen.
		ProgressDialog dialog = new ProgressDialog(this);
		// Back cancels it but a tap outside does not, so a stray touch cannot end the screen.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("Downloading program.");
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		return dialog;
	}
}
