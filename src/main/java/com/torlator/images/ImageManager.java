package com.torlator.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.torlator.images.ir.BRImageRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-screen front end that serves images from the decoded cache, local files or downloads, and
 * decodes them one at a time.
 */
public class ImageManager implements ImageDownloadService.ImageDownloadListener {

	public static final boolean sVerboseImageLogging = false;

	private static final String TAG = ImageManager.class.getSimpleName();
	private DecodeQueue mDecodeQueue;
	/**
	 * Keyed by local cache key; each entry lists every runnable waiting on that download.
	 */
	private HashMap<String, ArrayList<ImageRunnable>> mDownloadQueue = new HashMap<String, ArrayList<ImageRunnable>>();
	private final BitmapFactory.Options mDefaultOptions = new BitmapFactory.Options();
	private DecodedBitmapCache mDecodedCache;

	/**
	 * Id tagging this screen's downloads so they can be prioritized, kept across recreation.
	 */
	private int mScreenId;

	WeakReference<Context> mContext;

	/**
	 * Constructor, typically called from an Activity or Fragment.
	 * 
	 * @param context
	 */
	public ImageManager(Context context, DecodedBitmapCache cache,
			Bundle savedInstanceState) {
		// Held weakly so the manager does not keep the screen's context alive.
		mContext = new WeakReference<Context>(context);
		mDecodedCache = cache;
		if (savedInstanceState == null) {
			// random screen id so that screens have a specific id
			mScreenId = (int) (Math.random() * 50000) + 1;
		} else {
			// Restoring the id keeps downloads started before recreation tied to this screen.
			mScreenId = savedInstanceState.getInt("ImageManager.mScreenId");
		}
	}

	public ImageManager(Context context, DecodedBitmapCache cache) {
		this(context, cache, null);
	}

	/**
	 * call this to handle orientation changes or the like
	 */
	public void onSaveInstanceState(Bundle saveState) {
		saveState.putInt("ImageManager.mScreenId", mScreenId);
	}

	/**
	 * call this to prioritize downloads for this displayed screen
	 */
	public void setAsPriorityScreen() {
		Context context = mContext.get();
		if (context != null) {
			final Intent priorityIntent = new Intent(mContext.get(),
					ImageDownloadService.class);
			priorityIntent.putExtra(
					ImageDownloadService.EXTRA_CMD_PRIORITIZE_SCREEN, mScreenId);
			context.startService(priorityIntent);
		}
	}

	/**
	 * Get an Image and set it to the specified Brimage
	 * 
	 * @param String
	 *            remoteUrl
	 * @param BRImageRunnable
	 *            runnable
	 * 
	 */
	public void getImage(String remoteUrl, BRImageRunnable runnable) {
		// Skip when the view already shows this URL, so the image is not reloaded.
		if (!runnable.isAlreadyAssigned(remoteUrl)) {
			runnable.preRun();
			getImage(remoteUrl, (ImageRunnable) runnable);
		} else {
			Log.v(TAG, "skipping...image already assigned");
		}
	}

	/**
	 * Attempts to get image from local storage, otherwise download the image.
	 * Once available, it will be decoded and then run. Decoded bitmaps are
	 * cached in memory to avoid unnecessary decode overhead.
	 * 
	 * @param String
	 *            (remote URL)
	 * @param ImageRunnable
	 *            runFromCache may run multiple times per instance.
	 */
	public void getImage(String remoteUrl, ImageRunnable runnable) {
		// Empty or literal "null" URLs cancel the runnable and still run it, so callers always get
		// a callback.
		if (!TextUtils.isEmpty(remoteUrl) && !remoteUrl.equals("null")) {
			if (mContext.get() == null) {
				Log.e(TAG, "Context has been garbage collected");
			} else {
				// use local path as key in cache
				String key = ImageDownloadService.getImageKey(
						mContext.get(),
						remoteUrl);
				// The local cache key doubles as the local file path.
				String localUrl = key;

				Bitmap cached = null;
				if (mDecodedCache != null) {
					cached = mDecodedCache.getBitmap(key);
				}

				runnable.setRemotePath(remoteUrl);
				BRImageRunnable brImageViewIR = null;
				if (runnable instanceof BRImageRunnable) {
					brImageViewIR = (BRImageRunnable) runnable;
				}
				// Order of checks: decoded memory cache, then a valid local file, then download.
				if (cached != null) {
					runnable.setDecodedBitmap(cached);
					runnable.runFromCache();
				} else if (ImageDownloadService.isCacheOk(mContext.get(),
						remoteUrl)) {
					runnable.setLocalPath(localUrl);
					addToDecodeQueue(key, runnable);

					if (brImageViewIR != null)
						brImageViewIR.willDecodeFromLocalCache();
				} else {
					addToDownloadQueue(remoteUrl, key, runnable);

					if (brImageViewIR != null)
						brImageViewIR.willDownload();
				}
			}
		} else {
			Log.w(TAG, "tried to download empty image url");
			runnable.cancel();
			runnable.run();
		}
	}

	private void addToDownloadQueue(String remoteUrl, String key,
			ImageRunnable runnable) {
		// Several requests for one key share a single list, so all get served by one download
		// result.
		ArrayList<ImageRunnable> runnableList = mDownloadQueue.get(key);
		if (runnableList == null) {
			runnableList = new ArrayList<ImageRunnable>();
		}

		runnableList.add(runnable);
		mDownloadQueue.put(key, runnableList);
		// Priority runnables ask the service to download right away instead of queueing.
		if (runnable.isPriorityDownload) {
			ImageDownloadService.downloadImageNow(mContext.get(),
					remoteUrl, this);
		} else {
			ImageDownloadService.downloadImage(mContext.get(),
					remoteUrl, this);
		}
	}

	private void addToDecodeQueue(String key, ImageRunnable runnable) {
		if (mDecodeQueue == null) {
			mDecodeQueue = new DecodeQueue();
		}
		// Tells the service the file is about to be read.
		ImageDownloadService.willDecodeFile(runnable.localPath);
		mDecodeQueue.add(runnable);
	}

	/**
	 * Call when the screen goes away: pending decodes are dropped and waiting downloads cancelled.
	 * Decodes already running still finish.
	 */
	public void onDestroy() {
		if (mDecodeQueue != null) {
			mDecodeQueue.cancelAll();
		}

		for (String key : mDownloadQueue.keySet()) {
			for (ImageRunnable runnable : mDownloadQueue.get(key)) {
				runnable.cancel();
			}
		}
		mDownloadQueue.clear();
	}

	/******************** Download Callbacks *****************************************/

	@Override
	public void onImageDownloadResult(final boolean success,
			final int statusCode, final Bundle resultData) {
		// Results are matched back to waiting runnables by the request key.
		final String key = resultData
				.getString(ImageDownloadService.BUNDLE_REQUEST_KEY);
		final String localPath = resultData
				.getString(ImageDownloadService.BUNDLE_LOCAL_PATH);

		// Removing the entry means each download result is handled once; a second result for the
		// key is only logged.
		ArrayList<ImageRunnable> runnables = mDownloadQueue.remove(key);
		if (runnables != null) {
			for (ImageRunnable runnable : runnables) {
				runnable.setStatusCode(statusCode);
				runnable.setLocalPath(localPath);
				addToDecodeQueue(key, runnable);
			}
		} else {
			Log.w(TAG, "No runnables match key: " + key);
		}

	}

	/******************** Decoding Thread *****************************************/

	/**
	 * Handles decoding of images one at a time on a single thread.
	 */
	private class DecodeQueue {

		Queue<ImageRunnable> mOpenRunnables = new LinkedList<ImageRunnable>();
		private boolean mTaskRunning = false;

		private ExecutorService mExecutorService = Executors
				.newSingleThreadExecutor(Executors.defaultThreadFactory());

		public DecodeQueue() {
		}

		public void add(ImageRunnable runnable) {
			mOpenRunnables.add(runnable);
			scheduleTask();
		}

		private void scheduleTask() {
			// Starts the next runnable only when no decode is running; the queue keeps runnables
			// that are waiting their turn.
			if (mTaskRunning) {
				return;
			}
			ImageRunnable runnable = mOpenRunnables.poll();
			if (runnable != null) {
				mTaskRunning = true;
				DecodeImageTask nextTask = new DecodeImageTask(this, runnable);

				// executeOnExecutor needs Honeycomb; before that execute is used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					nextTask.executeOnExecutor(mExecutorService,
							(String[]) null);
				} else {
					nextTask.execute();
				}
			}
		}

		public void cancelAll() {
			mOpenRunnables.clear();
		}

		/**
		 * Runs on the main thread after a decode; queued runnables for the same file reuse its
		 * result instead of decoding again.
		 */
		public void decodeFinished(DecodeImageTask task) {
			task.mImageRunnable
					.run(); // the original requestor of the runnable must be run

			// get other similar runnables that are within our decode queue

			LinkedList<ImageRunnable> toRemove = new LinkedList<ImageManager.ImageRunnable>();

			for (ImageRunnable otherRunnable : mOpenRunnables) {
				if (TextUtils.equals(otherRunnable.getLocalUrl(),
						task.mImageRunnable.getLocalUrl())) { // matching path

					// now assign our other runnable's bitmap to the original
					otherRunnable.mBitmap = task.mImageRunnable.mBitmap;
					otherRunnable.decodeStatusCode = task.mImageRunnable.decodeStatusCode;
					otherRunnable.downloadStatusCode = task.mImageRunnable.downloadStatusCode;

					// run the other runnable
					otherRunnable.run();
					toRemove.add(otherRunnable);
				}
			}
			// Matches are removed after the loop, because removing while iterating would throw.
			mOpenRunnables.removeAll(toRemove);

			// Drop the reference so the bitmap can be garbage collected.
			task.mImageRunnable = null; // clear the original task reference so
										// that the image result can be garbage
										// collected

			mTaskRunning = false;
			scheduleTask();
		}
	}

	class DecodeImageTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Weak so a finished task does not keep the queue alive.
		 */
		private WeakReference<DecodeQueue> mQueue = new WeakReference<DecodeQueue>(
				null);
		protected ImageRunnable mImageRunnable;

		public DecodeImageTask(DecodeQueue queue, ImageRunnable runnable) {
			mQueue = new WeakReference<ImageManager.DecodeQueue>(queue);
			mImageRunnable = runnable;
		}

		@Override
		protected Bitmap doInBackground(String... parmas) {
			Bitmap bitmap = mImageRunnable.decodeBitmapAndStore();
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result marks the decode as failed, and the bitmap is not cached.
			if (result == null) {
				mImageRunnable.decodeStatusCode = ImageRunnable.DECODE_FAILED;
			} else {
				mImageRunnable.decodeStatusCode = ImageRunnable.DECODED;
			}

			// place in decoded files cache
			if (mDecodedCache != null && result != null) {
				// Cache key is the local path, which matches the key used on lookup.
				mDecodedCache.offerBitmap(mImageRunnable.getLocalUrl(), result);
			}
			DecodeQueue queue = mQueue.get();
			if (queue != null) {
				queue.decodeFinished(this);
			}
		}

	}

	/*********************** IMAGE RUNNABLE *******************************************/

	/**
	 * A runnable for an image completion event. One runnable per image use
	 * only. Inherit this class if using ImageManager to process ImageViews and
	 * implement decodeBitmap to decode the downloaded image.
	 */
	public static abstract class ImageRunnable implements Runnable {
		/**
		 * Flags for the constructor; FLAG_MAIN_IMAGE_ON_SCREEN requests a priority download.
		 */
		public static final int NO_FLAGS = 0;
		public static final int FLAG_MAIN_IMAGE_ON_SCREEN = 256;

		/**** DECODE STATUS *****/

		private static final int NOT_DECODED = 0;
		private static final int DECODED = 1;
		private static final int DECODE_FAILED = 2;

		private String localPath;
		private String remotePath;
		private boolean mIsCanceled = false;
		private Bitmap mBitmap;

		/**
		 * 1 counts as download success, see failed().
		 */
		private int downloadStatusCode = 1;
		private int decodeStatusCode = NOT_DECODED;

		private boolean isPriorityDownload = false;

		public ImageRunnable() {
			// empty constructor
		}

		public ImageRunnable(int flags) {
			if ((flags & FLAG_MAIN_IMAGE_ON_SCREEN) != 0) {
				isPriorityDownload = true;
			}
		}

		/**
		 * Called when the bitmap was taken from the decoded bitmap cache
		 */
		protected void runFromCache() {
			run();
		}

		protected void setDecodedBitmap(Bitmap cached) {
			mBitmap = cached;
		}

		protected abstract Bitmap decodeBitmap();

		// cancel to skip using the result
		public void cancel() {
			mIsCanceled = true;
		}

		public boolean isCanceled() {
			return mIsCanceled;
		}

		private void setLocalPath(String localPath) {
			this.localPath = localPath;
		}

		public String getLocalUrl() {
			// Returns an empty string instead of null, so path comparisons never see null.
			return (localPath == null) ? new String() : localPath;
		}

		private void setRemotePath(String remotePath) {
			this.remotePath = remotePath;
		}

		public String getRemoteUrl() {
			return remotePath;
		}

		/**
		 * Success needs both download status 1 and a successful decode.
		 */
		protected boolean failed() {
			return !(downloadStatusCode == 1 && decodeStatusCode == DECODED);
		}

		public int getStatusCode() {
			return downloadStatusCode;
		}

		public void setStatusCode(int statusCode) {
			downloadStatusCode = statusCode;
		}

		private Bitmap decodeBitmapAndStore() {
			mBitmap = decodeBitmap();
			return mBitmap;
		}

		protected synchronized Bitmap getDecodedBitmap() {
			return mBitmap;
		}

		@Deprecated
		protected Bitmap getBitmap() {
			return getBitmap(null, null);
		}

		@Deprecated
		protected Bitmap getBitmap(Context context) {
			return getBitmap(context, null);
		}

		@Deprecated
		protected final Bitmap getBitmap(BitmapFactory.Options options) {
			return getBitmap(null, options);
		}

		/**
		 * Decodes once and reuses the stored bitmap on later calls.
		 */
		@Deprecated
		protected final Bitmap getBitmap(Context context, BitmapFactory.Options options) {
			if (mBitmap == null) {
				mBitmap = BitmapDecode.decodeBitmap(context, getLocalUrl(), options);
			}
			return mBitmap;
		}

	}

	@Deprecated
	public static abstract class LegacyImageRunnable extends ImageRunnable {

		@Override
		protected Bitmap decodeBitmap() {
			return getBitmap();
		}

	}

	/**
	 * The service uses this to link downloads to this screen's priority.
	 */
	@Override
	public int getScreenId() {
		return mScreenId;
	}

	/**
	 * Checks whether local image is available for remote Url
	 * 
	 * @param remoteUrl
	 * @return localImageAvailable
	 */
	public boolean isLocalImageAvailable(String remoteUrl) {
		return ImageDownloadService.isCacheOk(mContext.get(), remoteUrl);
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public Bitmap getLocalImage(String remoteUrl) {
		return getLocalImage(remoteUrl, mDefaultOptions);
	}

	/**
	 * Decodes on the calling thread and skips both the cache and the decode queue.
	 */
	@Deprecated
	public Bitmap getLocalImage(String remoteUrl, BitmapFactory.Options options) {
		final String localUrl = ImageDownloadService.getLocalPath(mContext.get(), remoteUrl);
		Bitmap bitmap = BitmapFactory.decodeFile(localUrl, options);
		return bitmap;
	}

}
