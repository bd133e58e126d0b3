package com.alnolin.lms.ev3.retail.models;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3DirectCommand;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.protocol.FileEntry;
import com.alnolin.lms.ev3.retail.analytics.ConnectionPhase;
import com.alnolin.lms.ev3.retail.analytics.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads files from the application into the EV3 brick and starts the
 * program
 *
 */
class DownloadProgramTask extends AsyncTask<ProgramFile, Void, Boolean> {

	private Resources resources;
	private Ev3Client connection;
	protected WeakReference<BaseRobotActivity> activityRef;
	private String projectPath;
	private String tempPath;

	public DownloadProgramTask(BaseRobotActivity activity, Ev3Client connection) {
		activityRef = new WeakReference<BaseRobotActivity>(activity);
		this.connection = connection;
		this.resources = activity.getResources();
		this.projectPath = activity.getProjectDirectory();
		this.tempPath = activity.getRootDirectory();
	}

	/**
	 * Copies a file to the EV3 brick
	 * @param resId the resource Id of the file to copy
	 * @param destination the filepath to save the file
	 */
	private void copyRawResource(int resId, String destination) throws IOException, InterruptedException {
		InputStream in = resources.openRawResource(resId);
		// Sizes the buffer from available() and issues a single read, so the whole resource is
		// sent only if both return its full length in one go.
		byte[] contents = new byte[in.available()];
		in.read(contents, 0, contents.length);
		connection.downloadFile(contents, destination);
	}

	/**
	 * Downloads files to the EV3 brick in an async task
	 *
	 */
	protected Boolean downloadFiles(ProgramFile... programs) {

		try {
			if (isCancelled()) {
				return false;
			}

			connection.stopProgram();

			// Waits one second after stopping the running program before any further command goes
			// to the brick.
			Thread.sleep(1000L); // Wait for one second before sending
									// the next command

			ProgramFile binaryFile = null;
			for (ProgramFile p : programs) {
				if (p.getFileName().endsWith(".raf")) {
					binaryFile = p;
					break;
				}
			}

			// A null listing skips the skip-if-unchanged check below, so every non-.raf file stays
			// queued for copying.
			ArrayList<FileEntry> filesOnDevice = connection.listFiles(projectPath);
			ArrayList<ProgramFile> filesToCopy = new ArrayList<ProgramFile>();

			// Copy everything except the binary file
			for (ProgramFile p : programs) {
				if (!p.getFileName().endsWith(".raf")) {
					filesToCopy.add(p);
				}
			}

			// Only copy files that aren't already on the EV3 brick
			if (filesOnDevice != null) {
				// A file is dropped from the copy list only when the brick has the same name with
				// an equal modified value; a name match with a different modified value stops the
				// search and keeps the file.
				for (ProgramFile file : programs) {
					excludeExistingFile: for (FileEntry fileOnDevice : filesOnDevice) {
						if (file.getFileName().equals(fileOnDevice.getName())) {
							if (fileOnDevice.getModified().equals(file.getModified())) {
								filesToCopy.remove(file);
							}
							break excludeExistingFile;
						}
					}
				}
			}

			// Copy all the files
			if (filesToCopy.size() > 0) {
				// There's a binary file
				if (binaryFile != null) {
					// When a .raf file is present, only it is sent, unpacked in the temp folder and
					// deleted, and the other queued files are not copied in this branch.
					try {
						// Copy binary file into the tmp folder
						copyRawResource(binaryFile.getResourceId(), tempPath + binaryFile.getFileName());

						// Unpack the binary file, then delete it
						connection.send(EV3DirectCommand.unpackTarGz(connection.nextSequence(), tempPath + binaryFile.getFileName(), false));
						connection.sendFileCommand(tempPath + binaryFile.getFileName(), false);
					} catch (IOException e) {
						Log.e(BaseRobotActivity.TAG, e.getMessage(), e);
						return false;
					}
				} else {

					// Copy the remaining files
					for (int i=0; i<filesToCopy.size(); i++) {
						// Never true here, since .raf files were already left out of filesToCopy.
						if (!filesToCopy.get(i).getFileName().endsWith(".raf")) {
							copyRawResource(filesToCopy.get(i).getResourceId(), projectPath + filesToCopy.get(i).getFileName());
						}
					}
				}
			}

			// Find the .rbf program file
			String elfFile = null;
			for (ProgramFile p : programs) {
				if (p.getFileName().endsWith(".rbf")) {
					elfFile = p.getFileName();
					break;
				}
			}

			// Start the program file
			if (elfFile != null) {
				// The .rbf file is started from the project folder even when nothing was copied,
				// which happens when every file already matched the brick.
				DeviceInfo.requestVersions();
				connection.startProgram(projectPath + elfFile);
				return true;
			}

		} catch (IOException e) {
			Log.e(BaseRobotActivity.TAG, e.getMessage(), e);
		} catch (InterruptedException e) {
			Log.e(BaseRobotActivity.TAG, e.getMessage(), e);
		}
		// Reached when cancelled, when no .rbf file is given, or after an IOException or
		// InterruptedException.
		return false;
	}

	protected void finishDownload(Boolean success) {
		// Closes the timed download event that onPreExecute opened.
		DeviceInfo.trackEventTiming(ConnectionPhase.DOWNLOADING_PROGRAM_TO_EV3, false);
		BaseRobotActivity activity = activityRef.get();
		if (activity != null) {
			activity.dismissDialog(0);
		}

		// On failure, stops whatever program may be running on the brick.
		if (!success) {
			try {
				Ev3Client.getInstance().stopProgram();
			} catch (IOException e) {
				Log.e(BaseRobotActivity.TAG, e.getMessage(), e);
			} catch (InterruptedException e) {
				Log.e(BaseRobotActivity.TAG, e.getMessage(), e);
			}
		}

		super.onPostExecute(success);
	}

	protected void updateProgress(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Boolean doInBackground(ProgramFile... files) {
		return downloadFiles(files);
	}

	@Override
	protected void onCancelled() {
		// The activity may already be gone, so the dialog is dismissed only when it is still
		// reachable.
		BaseRobotActivity activity = activityRef.get();
		if (activity != null) {
			activity.dismissDialog(0);
		}
		Log.d(BaseRobotActivity.TAG, "Download canceled");
		try {
			connection.stopProgram();
		} catch (IOException e) {
			Log.e(BaseRobotActivity.TAG, e.getMessage(), e);
		} catch (InterruptedException e) {
			Log.e(BaseRobotActivity.TAG, e.getMessage(), e);
		}
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		finishDownload(success);
	}

	@Override
	protected void onPreExecute() {
		BaseRobotActivity activity = activityRef.get();
		if (activity != null) {
			activity.showDialog(0);
		}
		Map<String, String> params = new HashMap<String, String>();
		// Reads activityRef again without a null check, unlike the lines above.
		params.put("Robot model", activityRef.get().getLocalClassName());
		DeviceInfo.trackEvent(ConnectionPhase.DOWNLOADING_PROGRAM_TO_EV3, params, true);
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		updateProgress(values);
	}

}
