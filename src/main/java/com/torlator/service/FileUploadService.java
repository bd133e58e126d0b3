/*
 * Runs multipart POST uploads inside a started Android service. Callers build an Intent with
 * uploadFile or abortUpload, and onStartCommand parses the extras into UploadSettings and starts
 * one AsyncTask per request, tracking it in mUploadTasks under a key made from the URL. Each task
 * writes plain form fields and then file parts over HttpURLConnection in chunked mode, retries up
 * to maxAttempts times with a wait between attempts, and publishes progress that onProgressUpdate
 * turns into a fraction and a smoothed rate. Results travel back through a ResultReceiver, where
 * FileUploadResultReceiver routes them by status code to a weakly held listener. After each sent
 * result or abort, the service stops itself if no tracked tasks remain.
 */
package com.torlator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.torlator.tools.BRSerializer;
import com.torlator.tools.NetworkTools;
import com.torlator.tools.NetworkTools.BRMultipartPostDataParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * Service for uploading files as multipart form data, with optional extra post parameters and headers.
 *
 */
public class FileUploadService extends Service {
	/**
	 * Keys of the Bundles built in sendUploadResult and onProgressUpdate; BUNDLE_RESPONSE_HEADERS
	 * holds a BRSerializer byte array, not a map.
	 */
	public static final String BUNDLE_KEY = "key";
	public static final String BUNDLE_REQUEST_ID = "requestId";
	public static final String BUNDLE_HTTP_STATUS = "httpStatus";
	public static final String BUNDLE_FEED = "feed";
	public static final String BUNDLE_RESPONSE_HEADERS = "responseHeaders";
	public static final String BUNDLE_PROGRESS_PERCENT = "progressPercent";
	public static final String BUNDLE_PROGRESS_RATE = "progressRate";

	private static final boolean DEFAULT_DO_NOT_SEND_DATA_BACK = false;

	/**
	 * Timeout in milliseconds, applied separately to connecting and to each read. A default of one
	 * attempt means no retry unless the caller asks for one.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;
	private static final int DEFAULT_MAX_ATTEMPTS = 1;
	private static final int DEFAULT_RETRY_DELAY = 2000;
	/**
	 * BUFFER_SIZE serves both as the file copy buffer and as the response reader buffer;
	 * UPLOAD_CHUNK_SIZE goes to setChunkedStreamingMode, so the body is sent without a known
	 * Content-Length.
	 */
	private static final int BUFFER_SIZE = 8 * 1024;
	private static final int UPLOAD_CHUNK_SIZE = 16 * 1024;
	/**
	 * Progress is published only once strictly more than this many milliseconds have passed since
	 * the last publication.
	 */
	private static final int UPDATE_INTERVAL = 1000; // milliseconds

	/**
	 * Written both into the Content-Type header and between parts, so the two uses must stay the
	 * same.
	 */
	private static final String MULTIPART_BOUNDARY = "0xKhTmLbOuNdArY";

	private static final String TAG = FileUploadService.class.getSimpleName();

	public static final String CANONICAL_NAME = FileUploadService.class.getCanonicalName();

	/**
	 * Extra names carry the canonical class name as a prefix. EXTRA_HEADERS, EXTRA_POST and
	 * EXTRA_MULTIPART_POST hold BRSerializer byte arrays rather than the objects themselves.
	 */
	public static final String EXTRA_URL = CANONICAL_NAME + ".URL";
	public static final String EXTRA_TIMEOUT = CANONICAL_NAME + ".timeout";
	public static final String EXTRA_MAX_ATTEMPTS = CANONICAL_NAME + ".maxAttempts";
	public static final String EXTRA_RETRY_DELAY = CANONICAL_NAME + ".retryDelay";
	public static final String EXTRA_DO_NOT_SEND_DATA_BACK = CANONICAL_NAME + ".doNotSendDataBack";
	public static final String EXTRA_RECEIVER = CANONICAL_NAME + ".receiver";
	public static final String EXTRA_HEADERS = CANONICAL_NAME + ".headers";
	public static final String EXTRA_POST = CANONICAL_NAME + ".post";
	public static final String EXTRA_MULTIPART_POST = CANONICAL_NAME + ".multipart";
	public static final String EXTRA_REQUEST_ID = CANONICAL_NAME + ".id";
	public static final String EXTRA_USER_AGENT = CANONICAL_NAME + ".userAgent";
	public static final String EXTRA_ABORT_UPLOAD_KEY = CANONICAL_NAME + ".abortUploadKey";

	/**
	 * Running upload tasks, grouped by upload key.
	 */
	private HashMap<String, List<FileUploadTask>> mUploadTasks;

	/**
	 * The percent passed to onFileUploadProgress is a fraction from 0 to 1 of the current file,
	 * and the rate is in bytes per second.
	 */
	public interface FileUploadListener {
		public void onFileUploadResult(boolean status, int statusCode, Bundle data);
		public void onFileUploadProgress(int requestId, float percent, long rate);
	}

	/**
	 * Travels inside the Intent and runs onReceiveResult on its Handler's thread. The one-argument
	 * constructor creates a Handler on the calling thread, which therefore needs a Looper.
	 */
	public static class FileUploadResultReceiver extends ResultReceiver {
		// weak reference so the receiver does not keep the listener alive
		WeakReference<FileUploadListener> mListener;

		public FileUploadResultReceiver(FileUploadListener listener) {
			this(new Handler(), listener);
		}

		public FileUploadResultReceiver(Handler handler, FileUploadListener listener) {
			super(handler);
			mListener = new WeakReference<FileUploadListener>(listener);
		}

		@Override
		protected void onReceiveResult(int statusCode, Bundle data) {
			// The listener is held only weakly, so it may already have been collected; the result
			// is then logged and dropped.
			FileUploadListener localListener = null;
			if (mListener != null) {
				localListener = mListener.get();
			}
			if (mListener == null || localListener == null) {
				Log.w(TAG, "FeedDownloadResultReceiver.onReceiveResult() - null listener error.");
			} else {
				// Every code other than success and progress, including STATUS_NETWORK_OFFLINE and
				// STATUS_CLIENT_ABORTED, reaches the listener as a failure with status false.
				switch(statusCode) {
				case STATUS_SUCCESS:
					localListener.onFileUploadResult(true, statusCode, data);
					break;
				case STATUS_PROGRESS_UPDATE:
					localListener.onFileUploadProgress(data.getInt(BUNDLE_REQUEST_ID), data.getFloat(BUNDLE_PROGRESS_PERCENT), data.getLong(BUNDLE_PROGRESS_RATE));
					break;
				default:
					localListener.onFileUploadResult(false, statusCode, data);
					break;
				}
			}
		}
	}

	/**
	 * Sent as the ResultReceiver result code: 1 means success, 11 to 15 are failures, and 21 is a
	 * progress update.
	 */
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_SERVER_ERROR = 11;
	public static final int STATUS_TIMEOUT = 12;
	public static final int STATUS_INTERNAL_ERROR = 13;
	public static final int STATUS_NETWORK_OFFLINE = 14;
	public static final int STATUS_CLIENT_ABORTED = 15;
	public static final int STATUS_PROGRESS_UPDATE = 21;

	private class UploadSettings {
		public String url;
		public int timeout;
		public int maxAttempts;
		public int retryDelay;
		public boolean doNotSendDataBack;
		public ResultReceiver resultReceiver;
		public Map<String, String> postParameters;
		public List<BRMultipartPostDataParameter> multipartPostParameters;
		public Map<String, String> headers;
		public int requestId;
		public String userAgent;
		public String key;

		@SuppressWarnings("unchecked")
		public UploadSettings(Bundle extras) {
			url = extras.getString(EXTRA_URL);
			// Absent extras fall back to the defaults above, and requestId falls back to 0.
			timeout = extras.getInt(EXTRA_TIMEOUT, DEFAULT_TIMEOUT);
			maxAttempts = extras.getInt(EXTRA_MAX_ATTEMPTS, DEFAULT_MAX_ATTEMPTS);
			retryDelay = extras.getInt(EXTRA_RETRY_DELAY, DEFAULT_RETRY_DELAY);
			doNotSendDataBack = extras.getBoolean(EXTRA_DO_NOT_SEND_DATA_BACK, DEFAULT_DO_NOT_SEND_DATA_BACK);
			resultReceiver = (ResultReceiver) extras.get(EXTRA_RECEIVER);
			requestId = extras.getInt(EXTRA_REQUEST_ID);
			userAgent = extras.getString(EXTRA_USER_AGENT);
			// Each optional map or list is deserialized only when present; absent ones stay null,
			// and the task skips null ones.
			if (extras.containsKey(EXTRA_HEADERS)) {
				headers = (Map<String, String>) BRSerializer.deserializeFromByteArray(extras.getByteArray(EXTRA_HEADERS));
			}
			if (extras.containsKey(EXTRA_POST)) {
				postParameters = (Map<String, String>)  BRSerializer.deserializeFromByteArray(extras.getByteArray(EXTRA_POST));
			}
			if (extras.containsKey(EXTRA_MULTIPART_POST)) {
				multipartPostParameters = (List<BRMultipartPostDataParameter>) BRSerializer.deserializeFromByteArray(extras.getByteArray(EXTRA_MULTIPART_POST));
			}
			// Because createKey returns the URL unchanged, every upload to the same URL shares one
			// key and is aborted together.
			key = FileUploadService.createKey(url);
		}
	}

	/**
	 * httpStatus stays 0 unless a response code was actually read.
	 */
	private class UploadResult {
		public int statusCode;
		public int httpStatus;
		public ResultReceiver resultReceiver;
		public boolean doNotSendDataBack;
		public String jsonFeed;
		public int requestId;
		public Map<String, List<String>> responseHeaders;
		public String key;

		public UploadResult(UploadSettings settings, String jsonFeed, int statusCode) {
			this.jsonFeed = jsonFeed;
			this.statusCode = statusCode;
			// With null settings the receiver stays null, so sendUploadResult sends nothing for
			// this result.
			if (settings != null) {
				resultReceiver = settings.resultReceiver;
				requestId = settings.requestId;
				doNotSendDataBack = settings.doNotSendDataBack;
				key = settings.key;
			}
			httpStatus = 0;
		}

		public void storeResponseHeaders(Map<String, List<String>> responseHeaders) {
			this.responseHeaders = responseHeaders;
		}
	}

	/**
	 * doInBackground runs on a worker thread, while the other callbacks run on the main thread.
	 * Each progress value pair is the bytes sent of the current file and that file's length.
	 */
	private class FileUploadTask extends AsyncTask<UploadSettings, Long, UploadResult> {
		private UploadSettings mUploadSettings;
		private long mAverageRate = 0;
		private long mLastUpdateTime = 0;
		private long mLastUpdateBytes = 0;

		/**
		 * Synchronized wait call for AsyncTask
		 * @param millis to wait
		 * @throws InterruptedException when the thread that is waiting is interrupted
		 */
		private synchronized void syncWait(int millis) throws InterruptedException {
			// wait needs this object's monitor, which is why the method is synchronized. Nothing
			// here calls notify, so the wait ends only on timeout or interrupt.
			wait(millis);
		}

		@Override
		protected UploadResult doInBackground(UploadSettings... settings) {
			UploadResult out;

			mUploadSettings = settings[0];
			// Starting from INTERNAL_ERROR means that an attempt failing before any status is set
			// reports an internal error.
			out = new UploadResult(mUploadSettings, null, STATUS_INTERNAL_ERROR);
			byte buffer[] = new byte[BUFFER_SIZE];

			// Try a number of times
			for (int attempt = 0; attempt < mUploadSettings.maxAttempts; attempt++) {
				// These handles are reset on each attempt, so a reader from an earlier failed
				// attempt is never read.
				BufferedReader responseStreamReader = null;
				InputStream responseStream = null;
				HttpURLConnection connection = null;
				try {
					URL url = new URL(mUploadSettings.url);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setConnectTimeout(mUploadSettings.timeout);
					connection.setReadTimeout(mUploadSettings.timeout);
					connection.setChunkedStreamingMode(UPLOAD_CHUNK_SIZE);
					// A caller-supplied user agent wins over the NetworkTools default. Custom
					// headers set afterwards can still replace it, and Content-Type is set last,
					// so it overrides any caller value.
					if (TextUtils.isEmpty(mUploadSettings.userAgent)) {
						connection.setRequestProperty("User-Agent", NetworkTools.getUserAgentString(getApplicationContext()));
					} else {
						connection.setRequestProperty("User-Agent", mUploadSettings.userAgent);
					}
					if (mUploadSettings.headers != null) {
						for (String name : mUploadSettings.headers.keySet()) {
							connection.setRequestProperty(name, mUploadSettings.headers.get(name));
						}
					}

					connection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s"
							, MULTIPART_BOUNDARY));
					connection.connect();

					BufferedOutputStream requestStreamWriter = new BufferedOutputStream(connection.getOutputStream());

					// Each plain field becomes a boundary line, a Content-Disposition line, a
					// blank line, the value and a CRLF. For example, name title with value x gives
					// --boundary, the header naming title, an empty line, then x. getBytes uses
					// the platform default charset.
					if (mUploadSettings.postParameters != null) {
						for (String name : mUploadSettings.postParameters.keySet()) {
							requestStreamWriter.write(String.format("--%s\r\n", MULTIPART_BOUNDARY).getBytes());
							requestStreamWriter.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", name).getBytes());
							requestStreamWriter.write(mUploadSettings.postParameters.get(name).getBytes());
							requestStreamWriter.write("\r\n".getBytes());
						}
					}

					if (mUploadSettings.multipartPostParameters != null) {
						for (BRMultipartPostDataParameter param : mUploadSettings.multipartPostParameters) {
							// A missing file is skipped with a warning, and the request goes on
							// without that part.
							File file = new File(param.fileName);
							if (file.exists()) {
								long uploadStartTime = System.currentTimeMillis();
								long lastProgressNotifyTime = uploadStartTime;
								long fileLength = file.length();
								long fileBytesRead = 0;
								requestStreamWriter.write(String.format("--%s\r\n", MULTIPART_BOUNDARY).getBytes());
								requestStreamWriter.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", param.fieldName, param.fileName).getBytes());
								requestStreamWriter.write(String.format("Content-Type: %s\r\n\r\n", param.contentType).getBytes());
								InputStream fileInputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);

								int read;
								// The copy ends at end of stream or on cancellation; a cancelled
								// file part is left truncated.
								while ((read = fileInputStream.read(buffer)) >= 0 && !this.isCancelled()) {
									if (read > 0) {
										requestStreamWriter.write(buffer, 0, read);
										fileBytesRead += read;
									}
									long time = System.currentTimeMillis();
									// A file copied in under one second publishes no progress at
									// all.
									if (time - lastProgressNotifyTime > UPDATE_INTERVAL) {
										publishProgress(fileBytesRead, fileLength);
										lastProgressNotifyTime = time;
									}
								}

								fileInputStream.close();
								requestStreamWriter.write("\r\n".getBytes());

								// Elapsed seconds for this file, used only in the log line below.
								float uploadTime = (System.currentTimeMillis() - uploadStartTime)/1000f;
								Log.v(TAG, "Uploaded " + fileBytesRead + "B @ " + ((fileBytesRead / 1024f) / uploadTime) + "KB/s");

							} else {
								Log.w(TAG, "File did not exist: " + param.fileName);
							}
						}
					} else {
						Log.w(TAG, "No files were specified for upload.");
					}

					// The closing boundary is left out when the task is cancelled.
					if (!this.isCancelled()) {
						requestStreamWriter.write(String.format("--%s--\r\n", MULTIPART_BOUNDARY).getBytes());
					}

					// Closing the writer ends the chunked body, and getResponseCode then waits for
					// the server's reply.
					requestStreamWriter.close();

					// receive response
					out.httpStatus = connection.getResponseCode();
					out.storeResponseHeaders(connection.getHeaderFields());

					// Any code other than 200, including other 2xx codes, counts as a server
					// error. The body is not read, and control falls through to the retry step.
					if (out.httpStatus != HttpURLConnection.HTTP_OK) {
						out.statusCode = STATUS_SERVER_ERROR;
					} else {
						responseStream = connection.getInputStream();
						responseStreamReader = new BufferedReader(new InputStreamReader(responseStream), BUFFER_SIZE);
					}

				} catch (ClientProtocolException e) {
					// ClientProtocolException and SocketTimeoutException are both IOException
					// subclasses, so their catches must come before the IOException catch to be
					// reached.
					Log.e(TAG, "ClientProtocolException during upload", e);
				} catch (MalformedURLException e) {
					Log.e(TAG, "MalformedURLException during upload", e);
				} catch (IllegalStateException e) {
					Log.e(TAG, "IllegalStateException during upload", e);
				} catch (SocketTimeoutException e) {
					// A timeout is the only exception that changes statusCode; the other
					// exceptions keep whatever status the attempt already had.
					out.statusCode = STATUS_TIMEOUT;
					Log.e(TAG, "Upload timeout", e);
				} catch (IOException e) {
					Log.e(TAG, "IOException on upload", e);
				}

				// Possibly get a response back from the server to verify success
				if (responseStreamReader != null && !this.isCancelled()) {
					// readLine drops line breaks, so a multi-line body arrives joined into one
					// line.
					StringBuilder response = new StringBuilder();
					String line = null;
					try {
						while ((line = responseStreamReader.readLine()) != null) {
							response.append(line);
						}
						responseStreamReader.close();
						// Success is set only once the whole body has been read, and returning
						// here ends the retry loop.
						out.statusCode = STATUS_SUCCESS;
						out.jsonFeed = response.toString();
						if (connection != null) {
							connection.disconnect();
						}
						return out;
					} catch (IOException e) {
						Log.e(TAG, "Exception when receiving response.", e);
					}
				}

				// Release the connection before a possible retry
				if (connection != null) {
					// Disconnecting before the wait means a retry opens a fresh connection.
					connection.disconnect();
				}

				/* If we make it here, something wrong happened with the request itself, or we threw an exception.
				 * Sleep for the specified time, but wake if interrupted and mark the result as an internal error. */
				if (attempt < mUploadSettings.maxAttempts - 1 && !this.isCancelled()) {
					try {
						Log.d(TAG, "Retrying in " + mUploadSettings.retryDelay + "ms");
						this.syncWait(mUploadSettings.retryDelay);
					} catch (InterruptedException e) {
						// An interrupted wait marks the result as an internal error, but the loop
						// still goes on to the next attempt.
						out.statusCode = STATUS_INTERNAL_ERROR;
						Log.w(TAG, "Upload thread interrupted before retry", e);
					}
				}

				// See if we've been cancelled
				if (this.isCancelled()) {
					// Cancellation overrides any earlier status and ends the attempts.
					out.statusCode = STATUS_CLIENT_ABORTED;
					break;
				}
			}

			// When every attempt fails, out holds the status of the last failure.
			return out;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sets the baseline for the first rate, so the first rate is measured from task start.
			mLastUpdateTime = System.currentTimeMillis();
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Expects exactly the two values published in doInBackground.
			if (mUploadSettings != null && values.length == 2) {
				long sentBytes = values[0];
				long totalBytes = values[1];
				long time = System.currentTimeMillis();

				// calculating average rate in bytes per second
				long lastRate = (long) ((sentBytes - mLastUpdateBytes)/((time - mLastUpdateTime)/1000f));
				mLastUpdateBytes = sentBytes;
				mLastUpdateTime = time;

				if (mAverageRate > 0) {
					// Smoothing gives the old average nine tenths of the weight: from 20000 with a
					// new rate of 30000, the result is (180000 + 30000) / 10 = 21000.
					mAverageRate = (9 * mAverageRate + lastRate)/10;
				} else {
					mAverageRate = lastRate;
				}

				Bundle data = new Bundle();
				data.putInt(BUNDLE_REQUEST_ID, mUploadSettings.requestId);
				// A fraction, not a percentage: 4096 of 16384 bytes gives 0.25.
				data.putFloat(BUNDLE_PROGRESS_PERCENT, sentBytes/(float)totalBytes);
				data.putLong(BUNDLE_PROGRESS_RATE, mAverageRate);

				if (mUploadSettings.resultReceiver != null) {
					mUploadSettings.resultReceiver.send(STATUS_PROGRESS_UPDATE, data);
				}
			}
		}

		@Override
		protected void onPostExecute(UploadResult out) {
			super.onPostExecute(out);
			// Runs only for tasks that were not cancelled. The task is untracked before the result
			// is sent, so the shutdown check in sendUploadResult sees only the tasks still
			// running.
			uploadCompleted(out, this);
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute once the task is cancelled.
			// abortUploadOfKey has already dropped the key's whole list, so no untracking is
			// needed here.
			super.onCancelled();
			if (mUploadSettings != null) {
				UploadResult result = new UploadResult(mUploadSettings, null, STATUS_CLIENT_ABORTED);
				sendUploadResult(result);
			}
		}
	}

	/**
	 * Helper for making upload requests.
	 * @param context the context calling this method
	 * @param listener listener for results and progress, may be null
	 * @param URL URL to upload to
	 * @param requestId id sent back with results and progress
	 * @param multipartPostParameters post parameters specifying the files to upload
	 * @param postParameters regular post parameters to send along
	 * @param headers extra headers to send along with request
	 */
	public static void uploadFile(Context context, FileUploadListener listener, String URL, final int requestId,
			List<BRMultipartPostDataParameter> multipartPostParameters,
			HashMap<String, String> postParameters,
			HashMap<String, String> headers) {
		// Timeout, attempts, retry delay and user agent are not set here, so they take the
		// defaults. The file list is serialized even when null.
		Intent intent;
		intent = new Intent(context, FileUploadService.class);
		intent.putExtra(EXTRA_URL, URL);
		intent.putExtra(EXTRA_REQUEST_ID, requestId);
		intent.putExtra(EXTRA_MULTIPART_POST, BRSerializer.serializeToByteArray(multipartPostParameters));

		if (postParameters != null) {
			intent.putExtra(EXTRA_POST, BRSerializer.serializeToByteArray(postParameters));
		}
		if (headers != null) {
			intent.putExtra(EXTRA_HEADERS, BRSerializer.serializeToByteArray(headers));
		}
		if (listener != null) {
			intent.putExtra(EXTRA_RECEIVER, new FileUploadResultReceiver(listener));
		}

		// Arrives at onStartCommand on the main thread.
		context.startService(intent);
	}

	/**
	 * Abort upload intent
	 * @param context the context in which a request for aborting the upload is made
	 * @param url upload URL
	 */
	public static void abortUpload(Context context, String url) {
		String key;
		Intent intent;

		// Uses the same createKey as UploadSettings, so the abort key matches the key under which
		// tasks were stored.
		key = createKey(url);
		intent = new Intent(context, FileUploadService.class);
		intent.putExtra(EXTRA_ABORT_UPLOAD_KEY, key);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The map is touched only from main-thread callbacks (onStartCommand, onPostExecute and
		// onCancelled), so a plain HashMap is used.
		mUploadTasks = new HashMap<String, List<FileUploadTask>>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through started Intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.e(TAG, "Service started without extras.");
			shutdownIfNothingLeft();
		} else {
			String abortUploadKey = intent.getStringExtra(EXTRA_ABORT_UPLOAD_KEY);
			// An abort Intent takes precedence, and any upload extras in it are ignored.
			if (abortUploadKey != null) {
				abortUploadOfKey(abortUploadKey);
			} else {
				final UploadSettings settings = new UploadSettings(extras);

				// When offline, the result is sent at once and nothing is added to the map.
				if (!NetworkTools.isNetworkConnected(this)) {
					UploadResult out = new UploadResult(settings, null, STATUS_NETWORK_OFFLINE);
					sendUploadResult(out);
				} else {
					FileUploadTask task = new FileUploadTask();
					// Tasks are appended, so several uploads under one key can be tracked and
					// aborted together.
					if (!mUploadTasks.containsKey(settings.key)) {
						List<FileUploadTask> tasksList = new ArrayList<FileUploadTask>();
						tasksList.add(task);
						mUploadTasks.put(settings.key, tasksList);
					} else {
						mUploadTasks.get(settings.key).add(task);
					}
					// On current Android versions the default execute runs tasks one at a time on
					// a shared serial executor, so several uploads queue behind one another.
					task.execute(settings);
				}
			}
		}
		// After the process is killed, the system does not restart the service, and any pending
		// uploads are lost.
		return START_NOT_STICKY;
	}

	private void shutdownIfNothingLeft() {
		if (mUploadTasks == null || mUploadTasks.isEmpty()) {
			stopSelf();
		}
	}

	private void abortUploadOfKey(String key) {
		List<FileUploadTask> tasks = mUploadTasks.get(key);
		if (tasks != null) {
			for (FileUploadTask task : tasks) {
				// cancel(false) does not interrupt the thread: the task notices through
				// isCancelled between buffer reads, and a retry wait is not cut short.
				task.cancel(false);
			}
			mUploadTasks.remove(key);
		}
		shutdownIfNothingLeft();
	}

	private void sendUploadResult(UploadResult result) {
		// With no receiver, nothing is sent and the shutdown check is skipped.
		if (result.resultReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_REQUEST_ID, result.requestId);
			bundle.putInt(BUNDLE_HTTP_STATUS, result.httpStatus);
			bundle.putString(BUNDLE_KEY, result.key);
			// The response headers are always serialized, even when null.
			bundle.putByteArray(BUNDLE_RESPONSE_HEADERS, BRSerializer.serializeToByteArray(result.responseHeaders));
			// The body is attached only when the caller did not opt out and a response was read.
			if (!result.doNotSendDataBack && result.jsonFeed != null) {
				bundle.putString(BUNDLE_FEED, result.jsonFeed);
			}
			result.resultReceiver.send(result.statusCode, bundle);
			shutdownIfNothingLeft();
		}
	}

	private void uploadCompleted(UploadResult out, FileUploadTask task) {
		// Removes the finished task and drops the key once its list is empty, so
		// shutdownIfNothingLeft can see an empty map.
		List<FileUploadTask> tasks = mUploadTasks.get(out.key);
		if (tasks != null) {
			tasks.remove(task);
			if (tasks.isEmpty()) {
				mUploadTasks.remove(out.key);
			}
		}
		sendUploadResult(out);
	}

	/**
	 * An identity mapping, so the key equals the URL; a null URL gives a null key, which HashMap
	 * accepts.
	 */
	public static String createKey(String url) {
		return url;
	}
}
