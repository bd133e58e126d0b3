/*
 * Uploads the compiled program to the brick in the background. It stops the running program,
 * downloads the bytes to the given path and starts the program from there. The result is true only
 * if all three steps finish without an IOException or InterruptedException. compile must have run
 * on the compiler first.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alnolin.lms.ev3.protocol.Ev3Client;

import java.io.IOException;

class ProgramUploadTask extends AsyncTask<String, Object, Boolean> {

	private static final String TAG = ProgramUploadTask.class.getSimpleName();

	private ProgramCompiler compiler;
	private Ev3Client connection;

	public ProgramUploadTask(Ev3Client connection, ProgramCompiler compiler) {
		super();

		this.connection = connection;
		this.compiler = compiler;

	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// The first parameter is the program's path on the brick; a null or empty path returns
			// false before any communication.
			String programLocation = params[0];

			if (TextUtils.isEmpty(programLocation)) {
				Log.e(TAG, "Program path was empty");
				return false;
			}

			// Stopping first means the old program is no longer running when its file is replaced.
			connection.stopProgram();
			connection.downloadFile(compiler.getProgramBytes(),
					programLocation);
			connection.startProgram(programLocation);

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}

		return true;

	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
