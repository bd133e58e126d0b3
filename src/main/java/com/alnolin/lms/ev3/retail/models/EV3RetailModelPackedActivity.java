/*
 * Base screen that, once the brick server is connected, checks which files from the subclass's
 * list are already on the brick, sends the missing or changed ones, and starts the program.
 * onCreate either reuses a server kept across a configuration change or starts the shared one on
 * the connector, then runs ConnectionTask with getRequiredFiles. While resumed, a timer calls
 * on100msPull every 100 ms and a screen wake lock is held, and onPause drops both. On a real
 * shutdown, onDestroy calls onDisconnect, waits one second, and then disconnects the server.
 */
package com.alnolin.lms.ev3.retail.models;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.alnolin.lms.ev3.comm.EV3CommLogger;
import com.alnolin.lms.ev3.comm.EV3CommReceiver;
import com.alnolin.lms.ev3.comm.EV3CommServer;
import com.alnolin.lms.ev3.comm.EV3DirectCommand;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.retail.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public abstract class EV3RetailModelPackedActivity extends BaseActivity implements EV3CommServer.OnConnectionErrorListener {

	private static final boolean DEBUG = true;
	public static final int DIALOG_PROGRESS = 0;
	private static final String TAG = "Model Activity";
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	protected EV3CommServer mServer;
	private Timer puller;
	private TimerTask pullTask;
	private boolean isShuttingDown;
	private ConnectionTask mTask;

	/**
	 * Sends the server's error and debug messages to logcat under the caller's tag. It is only set
	 * on a freshly obtained server, not on a retained one.
	 */
	private EV3CommLogger commLogger = new EV3CommLogger(){
		@Override
		public void error(String tag, String msg) {
			Log.e(tag, msg);			
		}
		@Override
		public void debug(String tag, String msg) {
			Log.d(tag, msg);			
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);

		// Checking whether there is an EV3CommServer object stored from a previous session (as a non configuration
		// instance) so it can be use to resume the saved session
		Object obj = getLastCustomNonConfigurationInstance();
		// A retained server is reused as it is. Otherwise the shared instance gets the logger and
		// is started on the connector only if the connector reports a connection.
		if (obj != null && obj instanceof EV3CommServer) {
			mServer = (EV3CommServer)obj;
		} else {
			mServer = EV3CommServer.getInstance();
			mServer.setLogger(commLogger);
			PBrickAndroidConnector impl = PBrickAndroidConnector.getInstance();
			if (impl.isConnected()) {
				mServer.startEV3Server(impl);
			} else {
				Log.w(TAG, "PBrick not connected!");
				// finish() does not end this method, so the code below still runs, and the
				// download starts only if isConnected reports true.
				finish();
			}
		}

		// This is set on retained servers too, so errors reach the current instance rather than
		// the one from before the configuration change.
		mServer.setOnConnectionErrorListener(this);

		if (mServer.isConnected()) {
			mTask = new ConnectionTask(this,mServer);
			// The subclass's file list becomes the task's varargs. The task runs on every create
			// while connected, including after a configuration change.
			mTask.execute(getRequiredFiles());
		}	
	}
	
	public abstract RequiredFile[] getRequiredFiles();

	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
		puller = new Timer();
		pullTask = new TimerTask() {

			@Override
			public void run() {
				on100msPull();
			}
		};

		// The first call comes after 100 ms and then every 100 ms, on the Timer's own background
		// thread, not the UI thread.
		puller.schedule(pullTask, 100, 100);
		
		mWakeLock.acquire();
	}

	public abstract void on100msPull();

	protected void onPause() {
		mWakeLock.release();
		// A cancelled Timer cannot be scheduled again, which is why onResume builds a new one each
		// time.
		puller.cancel();
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
		// This flag lets onDestroy tell a real shutdown from a configuration change, which clears
		// it again when the server is retained.
		isShuttingDown = true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isShuttingDown = false;
		// Returning the server hands it to the next instance, which picks it up in onCreate
		// through getLastCustomNonConfigurationInstance.
		return mServer;
	}

	protected void onDestroy() {
		if (puller != null) {
			puller.cancel();
		}
		
		if(mTask!= null){
			mTask.cancel(true);
			mTask = null;
		}

		// onDisconnect gets one second to act before the link is closed. A configuration change,
		// or a server that is no longer connected, skips all three steps.
		if (mServer.isConnected() && isShuttingDown) {
			onDisconnect();
			try {
				Thread.sleep(1000);} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			mServer.disconnect();
		}
		super.onDestroy();
	}

	public abstract void onDisconnect();

	public void onBackPressed() {
		// Cancels any running upload before the screen is left.
		stopDownloadTask();
		super.onBackPressed();
	}

	private void stopDownloadTask() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}		
	}
	protected void onCloseClicked(){
		stopDownloadTask();
		super.onCloseClicked();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			// Back cancels the dialog, and the listener then stops the upload and closes the
			// screen. A touch outside the dialog does neither.
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("Downloading program.");
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopDownloadTask();
					finish();
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	protected long getIdleDelayMillis() {
		// nextInt(5) gives 0 to 4, so the delay is 1 to 5 whole minutes. A draw of 2 gives 3
		// minutes, which is 180000 ms.
		int mins = new Random().nextInt(5) + 1;
		long millis = (mins * 60) * 1000;
		return millis;
	}

	@Override
	public synchronized void onConnectionError(EV3CommReceiver.EV3CommReceiverError err, final String msg) {
		Log.i(TAG, "onConnectionError: " + err.toString() + " - " + msg);
		stopDownloadTask();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(EV3RetailModelPackedActivity.this, msg, Toast.LENGTH_LONG).show();
				transitionBack();
				
			}
		});
	}

	/**
	 * Runs the upload off the UI thread and holds the activity only weakly. The constructor copies
	 * the resources and both directories, so doInBackground never needs the activity.
	 */
	private static class ConnectionTask extends AsyncTask<RequiredFile, Void, Boolean>{

		protected WeakReference<EV3RetailModelPackedActivity> mActivity;
		private EV3CommServer mServer;
		private Resources mResources;
		private String mFilesDirectory;
		private String mArchiveDirectory;
		
		public ConnectionTask(EV3RetailModelPackedActivity activity, EV3CommServer server){
			mActivity = new WeakReference<EV3RetailModelPackedActivity>(activity);
			mServer = server;
			mResources = activity.getResources();
			mFilesDirectory = activity.getFilesDirectory();
			mArchiveDirectory = activity.getArchiveDirectory();
		}
		
		@Override
		protected void onPreExecute() {
			EV3RetailModelPackedActivity activity = mActivity.get();
			if(activity != null){
				activity.showDialog(DIALOG_PROGRESS);	
			}
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(RequiredFile... downloads) {
			try {
				if (!isCancelled()) {
					// stop any running program before downloading
					mServer.stopProgram();
					// Gives the brick one second after the stop before files are listed or sent.
					Thread.sleep(1000);

					// Find the packed archive, if any
					RequiredFile packedFile = null;
					for(RequiredFile downloadTask : downloads){
						if(downloadTask.getTargetName().endsWith(".raf")){
							packedFile = downloadTask;
							break;
						}
					}

					// Listing files
					ArrayList<EV3CommServer.EV3FileListElement> excistingfiles = mServer.listFiles(mFilesDirectory);
					// Starts with every non-archive file and removes each one that is found on the
					// brick with an equal checksum. A name match with a different checksum stays
					// missing.
					ArrayList<RequiredFile> missingFiles = new ArrayList<RequiredFile>();
					for (RequiredFile downloadTask : downloads) {
						if(!downloadTask.getTargetName().endsWith(".raf")){
							missingFiles.add(downloadTask);
						}
					}
					if (excistingfiles != null) {
						for (RequiredFile dt : downloads) {
							for (EV3CommServer.EV3FileListElement fle : excistingfiles) {
								if (dt.getTargetName().equals(fle.getName())) {
									if (fle.getMD5Checksum().equals(dt.getMD5())) {
										missingFiles.remove(dt);
									}
									// Only the first listing entry with the same name is compared.
									break;
								}
							}
						}
					}

					if (missingFiles.size() > 0) {
						// Found missing file/file(s) proceed with download.
						if(packedFile != null){
							try{
								downlaodFile(packedFile.getResource(),mArchiveDirectory+packedFile.getTargetName());
								int seqNr = mServer.getSeqNr();
								mServer.sendData(EV3DirectCommand.unpackTarGz(seqNr, mArchiveDirectory+packedFile.getTargetName(), false));					
								mServer.deleteFile(mArchiveDirectory+packedFile.getTargetName(), false);
							} catch(IOException e){
								Log.e(TAG,e.getMessage(),e);				
								// An IOException in the archive steps ends the task with false
								// before any program is started.
								return false;
							}
						} else {
							for (int i = 0; i < missingFiles.size(); i++) {
								if(!missingFiles.get(i).getTargetName().endsWith(".raf")){
									downlaodFile(missingFiles.get(i).getResource(), mFilesDirectory+missingFiles.get(i).getTargetName());
								}
							}
						}
					}
					
					String programFile = null;					
					for(RequiredFile downloadTask : downloads){
						if(downloadTask.getTargetName().endsWith(".rbf")){
							programFile = downloadTask.getTargetName();
							break;
						}
					}

					 // The first .rbf is started from the files directory even when nothing was
					 // sent. With no .rbf in the list, the task returns false.
					 if(programFile != null){
						 mServer.startProgram(mFilesDirectory+programFile);
				     	 return true;
                     }
				}
			} catch (IOException e) {
				Log.e(TAG,e.getMessage(),e);
			} catch (InterruptedException e) {
				Log.e(TAG,e.getMessage(),e);
			}
			return false;
		}
		
		private void downlaodFile(int resource, String targetName) throws IOException, InterruptedException{
			// Reads a raw resource into a byte array sized by available() and passes the bytes to
			// the server under the full target path.
			InputStream is= mResources.openRawResource(resource);
			byte[] data = new byte[is.available()];
			is.read(data,0,data.length);
			mServer.downloadFile(data,targetName);
		}	
		@Override
		protected void onPostExecute(Boolean success) {
			EV3RetailModelPackedActivity activity = mActivity.get();
			if(activity != null){
				activity.dismissDialog(DIALOG_PROGRESS);
			}
			// On failure, the brick program is stopped through the shared server instance, not the
			// field.
			if(!success){
				try {
					EV3CommServer.getInstance().stopProgram();
				} catch (IOException e) {
					Log.e(TAG,e.getMessage(),e);
				} catch (InterruptedException e) {
					Log.e(TAG,e.getMessage(),e);
				}
			}
		}

		@Override
		protected void onCancelled() {
			EV3RetailModelPackedActivity activity = mActivity.get();
			if(activity != null){
				try {
					// The IllegalArgumentException is caught so that cancelling still reaches
					// stopProgram.
					activity.dismissDialog(DIALOG_PROGRESS);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Progress dialog no longer managed", e);
				}
			}
			if(DEBUG)Log.d(TAG,"Download canceled");
			try {
				mServer.stopProgram();
			} catch (IOException e) {
				Log.e(TAG,e.getMessage(),e);
			} catch (InterruptedException e) {
				Log.e(TAG,e.getMessage(),e);
			}
			super.onCancelled();
		}
	}
	
	public abstract String getArchiveDirectory();
	public abstract String getFilesDirectory();

	/**
	 * Describes one file to put on the brick: the raw resource id to read, its name under the
	 * target directory, and the checksum compared with the brick's listing. A name ending in .raf
	 * marks the archive, and one ending in .rbf marks the program to start.
	 */
	public class RequiredFile {
		private int resource;
		private String targetName;
		private String md5;
	
		public RequiredFile(int resource, String targetName, String md5) {
			this.resource = resource;
			this.targetName = targetName;
			this.md5 = md5;
		}
	
		public int getResource() {
			return resource;
		}
	
		public String getTargetName() {
			return targetName;
		}
	
		public String getMD5() {
			return md5;
		}
	}
}
