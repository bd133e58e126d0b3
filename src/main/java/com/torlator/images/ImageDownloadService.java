package com.torlator.images;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torlator.tools.MD5;
import com.torlator.tools.NetworkTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Service which downloads and caches images.
 * Allows images to be locally cached so that they can be used offline. The
 * result of each request is sent to the ResultReceiver passed in the
 * EXTRA_RECEIVER extra of the intent used to launch this service.
 * 
 */
public class ImageDownloadService extends Service {

    /** The length of time before an image can be re-downloaded (in ms) */
    private static final long IMAGE_CACHE_AGE_MS = 12 * 60 * 60 * 1000;

    /** Local cache subdirectory we put the images into. */
    private static final String IMAGE_CACHE_SUBDIRECTORY = "images";

    /** max number of files to delete at once */
    private static final int VACUUM_MAX_FILES_TO_DELETE_AT_ONCE = 5;

    /** size at which cache will be vacuumed */
    private static final int VACUUM_CACHE_SIZE_KB_NORMAL = 20 * 1024;

    /** size at which cache will be vacuumed during a critical cache shortage */
    private static final int VACUUM_CACHE_SIZE_KB_CRITICAL = 30 * 1024;

    /** Vacuum is not needed. */
    private static final int VACUUM_NOT_NEEDED = 0;

    /** Vacuum is needed. */
    private static final int VACUUM_NEEDED = 1;

    /** Vacuum is critically needed. */
    private static final int VACUUM_CRITICAL = 2;

    public static final boolean sSelfVacuum = true;

    /** If enabled will automatically stop the service after a period of idle time */
    public static final boolean sStopSelf = true;

    /** After this much time (in ms) with no additional work being done the service will stop itself */
    private static final long STOP_SELF_WATCHDOG_TIMEOUT_MS = 5000;

    /** A tag for logging */
    public static final String TAG = ImageDownloadService.class.getSimpleName();

    /** The Image downloading service's class name */
    public static final String CANONICAL_NAME = ImageDownloadService.class.getCanonicalName();

    /** Extra to launch intent using to download an image. */
    public static final String EXTRA_URL = CANONICAL_NAME + ".URL";

    /** Extra to launch intent using to download an image. */
    public static final String EXTRA_TIMEOUT = CANONICAL_NAME + ".timeout";

    /** Extra to launch intent using to download an image. */
    public static final String EXTRA_FORCE_DOWNLOAD = CANONICAL_NAME + ".forceDownload";

    /** Extra to launch intent using to download an image. */
    public static final String EXTRA_MAX_ATTEMPTS = CANONICAL_NAME + ".maxAttempts";

    /** Extra to launch intent using to download an image. */
    public static final String EXTRA_RETRY_DELAY = CANONICAL_NAME + ".retryDelay";

    /** Priority of the image download. */
    public static final String EXTRA_IMAGE_PRIORITY = CANONICAL_NAME + ".priority";

    /** Extra to launch intent using to download an image. */
    public static final String EXTRA_RECEIVER = CANONICAL_NAME + ".receiver";

    /** Extra to launch intent using to download an image. */
    public static final String EXTRA_SCREEN_ID = CANONICAL_NAME + ".screenId";

    /** Key used to access the request key in a resulting bundle */
    public static final String BUNDLE_REQUEST_KEY = CANONICAL_NAME + ".requestkey";

    /** Key used to access the local path of the file in a resulting bundle */
    public static final String BUNDLE_LOCAL_PATH = CANONICAL_NAME + ".localpath";

    /* private key used for internal broadcast */
    private static final String BUNDLE_DOWNLOAD_URL = CANONICAL_NAME + ".remoteurl";

    /** Command key to vacuum the cache. */
    static final String EXTRA_CMD_VACUUM = CANONICAL_NAME + ".vacuumCommand";

    /** Priortize a particular screen */
    public static final String EXTRA_CMD_PRIORITIZE_SCREEN = CANONICAL_NAME
            + ".cmdPriortizeScreen";

    /**
     * This value bypasses the slot limit in startOrQueueDownload and is logged separately for
     * duplicates.
     */
    private static final int IMMEDIATE_PRIORITY = 100000;

    public static final int IMAGE_PRIORITY_LOW = 0;
    public static final int IMAGE_PRIORITY_MED = 10;
    public static final int IMAGE_PRIORITY_HIGH = 50;

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_SERVER_ERROR = 11;
    public static final int STATUS_TIMEOUT = 12;
    public static final int STATUS_INTERNAL_ERROR = 13;
    public static final int STATUS_NETWORK_OFFLINE = 14;

    /**
     * These are static, so the hold list is shared with willDecodeFile callers and outlives a
     * single service instance.
     */
    private static LinkedList<String> sDoNotDelete = new LinkedList<String>();
    private static LinkedList<Long> sDoNotDeleteUntil = new LinkedList<Long>();

    /** Whatever activity is running now, high priority for images */
    private int mHighestPriorityScreen = -1;

    /*
     * Order for screens oldest first. Used as reference for discarding older
     * screens.
     */
    private LinkedList<Integer> mScreenListOldestFirst = new LinkedList<Integer>();

    private Handler mHandler;

    private Map<String, Set<ResultReceiver>> mResultReceivers;

    private Map<String, DownloadImageTask> mDownloadingTasks;
    private HashMap<Integer, PriorityBlockingQueue<DownloadSettings>> mPendingDownloads;

    private Configuration mConfiguration;

    public class CachingDownloadServiceBinder extends Binder {
        ImageDownloadService getService() {
            return ImageDownloadService.this;
        }
    }

    private final IBinder mCachingDownloadServiceBinder = new CachingDownloadServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        this.mDownloadingTasks = new HashMap<String, DownloadImageTask>();
        this.mPendingDownloads = new HashMap<Integer, PriorityBlockingQueue<DownloadSettings>>();

        this.mResultReceivers = new HashMap<String, Set<ResultReceiver>>();

        File cacheDirectory = new File(getLocalDirectory(this));
        if (!cacheDirectory.exists()) {
            if (!cacheDirectory.mkdirs()) {
                Log.e(TAG, "Could not create local cache subdirectory:" + getLocalDirectory(this));
            }
        }

        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The configuration is rebuilt at most every 20 s, so network-dependent defaults follow
        // changes in connection type.
        if (mConfiguration == null || mConfiguration.isOld()) {
            mConfiguration = new Configuration(this);
        }

        // Every start command, including an invalid one, pushes the idle stop back by
        // STOP_SELF_WATCHDOG_TIMEOUT_MS (5 s).
        this.resetStopServiceTimeout();

        if (intent == null || intent.getExtras() == null) {
            Log.e(TAG, "Service started without intent or extras.");
            return Service.START_NOT_STICKY;

        } else {
            Bundle extras = intent.getExtras();

            if (extras.containsKey(EXTRA_CMD_VACUUM)) {
                this.handleStartVacuumCommand();

                return Service.START_NOT_STICKY;

            } else if (extras.containsKey(EXTRA_CMD_PRIORITIZE_SCREEN)) {
                this.mHighestPriorityScreen = extras.getInt(EXTRA_CMD_PRIORITIZE_SCREEN);
                // A prioritize command changes which screen's queue is drained first. Already
                // running tasks are not affected.
                return Service.START_STICKY;

            } else {
                return this.onStartImageRequest(extras, flags, startId);
            }
        }
    }

    private int onStartImageRequest(Bundle extras, int flags, int startId) {

        // Requests without a screen id share screen 0 for queueing.
        int screenId = 0;
        if (extras.containsKey(EXTRA_SCREEN_ID)) {
            screenId = extras.getInt(EXTRA_SCREEN_ID);
        }

        DownloadSettings downloadSettings = new DownloadSettings(getApplicationContext(), extras,
                mConfiguration);

        // Add a result receiver
        if (!this.addResultReceiver(downloadSettings.getImageKey(), extras)) {
            Log.e(TAG, "Result receiver is missing");
        } else if (this.mDownloadingTasks.containsKey(downloadSettings.getImageKey())) {
            // Download is already in progress.
            if (downloadSettings.imagePriority == IMMEDIATE_PRIORITY) {
                Log.i(TAG, "Download already in progress, skipping PRIORTY download.");
            } else {
                Log.i(TAG, "Download already in progress, skipping download.");
            }
        }

        else if (!downloadSettings.forceDownload
                && isCacheOk(getApplicationContext(), downloadSettings.remoteUrl)) {
            // Image is already cached.
            this.sendBroadcastResult(new DownloadResult(downloadSettings, STATUS_SUCCESS));

        } else {
            if (!NetworkTools.isNetworkConnected(this)) {
                // The offline case goes through downloadCompleted rather than straight to the
                // broadcast. This way the file hold is refreshed and the next queued download is
                // tried as well.
                this.downloadCompleted(new DownloadResult(downloadSettings,
                        STATUS_NETWORK_OFFLINE));
            } else {
                this.startOrQueueDownload(downloadSettings, screenId);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Registers the result receiver from the extras for the given image key.
     * 
     * @return true if the extras contained a result receiver
     */
    public boolean addResultReceiver(String imageKey, Bundle extras) {

        boolean haveResultReceiver = false;

        // Initialize broadcast receiver
        if (extras.containsKey(EXTRA_RECEIVER)) {
            haveResultReceiver = true;

            ResultReceiver resultReceiver = (ResultReceiver) extras.get(EXTRA_RECEIVER);

            Set<ResultReceiver> receiverSet = this.mResultReceivers.get(imageKey);

            if (receiverSet == null) {
                // The set is synchronized. The map holding it is a plain HashMap and is meant to
                // be touched only on the main thread.
                receiverSet = Collections.synchronizedSet(new HashSet<ResultReceiver>());
            }

            receiverSet.add(resultReceiver);

            // The put is required for a newly created set. For an existing set it reinserts the
            // same object.
            this.mResultReceivers.put(imageKey, receiverSet);
        }

        return haveResultReceiver;
    }

    /**
     * Return MD5 hashed filename, or a b64 encoded one if MD5 is unavailable.
     */
    public static String encodeUrlToLocalFileName(String url) {
        String localFileName;

        try {
            localFileName = MD5.hashString(url);

        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, e.getMessage() + " - Using Base64 instead.");

            // Try and use Base64
            localFileName = Uri.encode(Base64.encodeToString(url.getBytes(), 11));
        }

        return localFileName;
    }

    /**
     * The request key is the local path. Two URLs that encode to the same file name therefore
     * share a key, a file and one receiver set.
     */
    public static String getImageKey(Context context, String imageUrl) {
        return getLocalPath(context, imageUrl);
    }

    public static String getLocalPath(Context context, String url) {
        String localPath;
        if (TextUtils.isEmpty(url)) {
            // An empty or null URL maps to an empty path. The key is also empty, so such requests
            // share one receiver set.
            localPath = "";
        } else {
            // The file lives under the app cache directory, which the system may clear on its own.
            localPath = getLocalDirectory(context) + "/" + encodeUrlToLocalFileName(url);
        }

        return localPath;
    }

    public static String getLocalDirectory(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + IMAGE_CACHE_SUBDIRECTORY;
    }

    /**
     * Download an image using the ImageLoad service. The URL of the downloaded
     * file is the argument to your listener's onImageDownloadResult method
     */
    public static void downloadImage(Context context, String imageUrl,
            ImageDownloadListener listener) {
        Intent intent = new Intent(context, ImageDownloadService.class);
        intent.putExtra(ImageDownloadService.EXTRA_URL, imageUrl);
        intent.putExtra(ImageDownloadService.EXTRA_RECEIVER, new ImageDownloadResultReceiver(
                listener));

        intent.putExtra(ImageDownloadService.EXTRA_SCREEN_ID, listener.getScreenId());

        context.startService(intent);
    }

    /**
     * Download an image using the ImageLoad service. The URL of the downloaded
     * file is the argument to your listener's onImageDownloadResult method
     */
    public static void downloadImageNow(Context context, String imageUrl,
            ImageDownloadListener listener) {
        Intent intent = new Intent(context, ImageDownloadService.class);
        intent.putExtra(ImageDownloadService.EXTRA_URL, imageUrl);
        intent.putExtra(ImageDownloadService.EXTRA_IMAGE_PRIORITY, IMMEDIATE_PRIORITY);
        intent.putExtra(ImageDownloadService.EXTRA_RECEIVER, new ImageDownloadResultReceiver(
                listener));

        context.startService(intent);
    }

    /**
     * Download an image using the ImageDownloadService. The URL of the
     * downloaded file is the argument to your listener's onImageDownloadResult
     * method
     */
    public static void downloadImage(Context context, String imageUrl, int connectionTimeout,
            int numRetries, int delay, boolean forceDownload, int priority,
            ImageDownloadListener listener) {

        Intent intent = new Intent(context, ImageDownloadService.class);
        intent.putExtra(ImageDownloadService.EXTRA_URL, imageUrl);
        intent.putExtra(ImageDownloadService.EXTRA_TIMEOUT, connectionTimeout);
        intent.putExtra(ImageDownloadService.EXTRA_MAX_ATTEMPTS, numRetries);
        intent.putExtra(ImageDownloadService.EXTRA_RETRY_DELAY, delay);
        intent.putExtra(ImageDownloadService.EXTRA_FORCE_DOWNLOAD, forceDownload);
        intent.putExtra(ImageDownloadService.EXTRA_IMAGE_PRIORITY, priority);
        intent.putExtra(ImageDownloadService.EXTRA_RECEIVER, new ImageDownloadResultReceiver(
                listener));

        context.startService(intent);
    }

    private void sendBroadcastResult(DownloadResult downloadResult) {
        String requestKey = downloadResult.imageKey;

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_REQUEST_KEY, requestKey);
        // The remote URL goes in the bundle under a private key, so receivers outside this class
        // are not expected to read it.
        bundle.putString(BUNDLE_DOWNLOAD_URL, downloadResult.remoteUrl);
        bundle.putString(BUNDLE_LOCAL_PATH, downloadResult.localPath);

        // Broadcast to all result receivers
        Set<ResultReceiver> resultReceiverSet = this.mResultReceivers.get(requestKey);

        if (resultReceiverSet != null) {
            for (ResultReceiver resultReceiver : resultReceiverSet) {
                resultReceiver.send(downloadResult.statusCode, bundle);
            }
            // Get rid of all result receivers
            this.mResultReceivers.remove(requestKey);
        } else {
            Log.i(TAG, "There are no ResultReceivers for this URL: " + downloadResult.remoteUrl);
        }
    }

    /**
     * Pull a URL off of the queue and start it if there is a free download slot.
     */
    private void startNextQueuedDownload() {
        if (mDownloadingTasks.size() < mConfiguration.getMaxSimultDownloads()) {

            DownloadSettings settings = this.popNextPendingDownload();
            if (settings != null) {
                Log.d(TAG, "Running queued download.");
                // -1 is passed because the original screen is not kept in DownloadSettings. This
                // relies on the slot check above: with a free slot, startOrQueueDownload starts
                // the task instead of queueing it, and queueing would throw for -1.
                this.startOrQueueDownload(settings, -1);
            }
        }
    }

    /**
     * Pull a URL off of the queue, preferring the prioritized screen.
     */
    private DownloadSettings popNextPendingDownload() {

        DownloadSettings downloadSetting = popNextPendingDownloadFromPrioritzedScreen();

        if (downloadSetting == null) {
            Log.d(TAG, "downloading for non-prioritized screen");
            downloadSetting = popNextPendingDownloadFromNonPrioritzedScreens();
        } else {
            Log.d(TAG, "downloading for Prioritized screen");
        }

        return downloadSetting;
    }

    /** Steal the next setting from the pending screen */
    private DownloadSettings popNextPendingDownloadFromPrioritzedScreen() {

        DownloadSettings downloadSettings = null;
        PriorityBlockingQueue<DownloadSettings> downloadSettingsQueue = this.mPendingDownloads
                .get(this.mHighestPriorityScreen);

        if (downloadSettingsQueue != null && downloadSettingsQueue.size() != 0) {
            downloadSettings = downloadSettingsQueue.remove();
        }

        return downloadSettings;
    }

    /**
     * Iterates through pending downloads of non prioritized screens and
     * retrieves the next download for the oldest screen.
     */
    protected DownloadSettings popNextPendingDownloadFromNonPrioritzedScreens() {

        DownloadSettings downloadSetting = null;

        PriorityBlockingQueue<DownloadSettings> downloadSettingsQueue;
        ArrayList<Integer> listOfEmptyQueuesToRemove = null;

        for (Integer screenId : this.mScreenListOldestFirst) {
            // Get pending downloads queue for this screen
            downloadSettingsQueue = this.mPendingDownloads.get(screenId);

            // Queue hasn't been instantiated for this screen or it's empty.
            if (downloadSettingsQueue == null || downloadSettingsQueue.size() == 0) {

                // Mark it for removal
                if (listOfEmptyQueuesToRemove == null) {
                    listOfEmptyQueuesToRemove = new ArrayList<Integer>();
                }
                listOfEmptyQueuesToRemove.add(screenId);

                if (downloadSettingsQueue != null) {
                    // Remove the downloads for this screen from the pending
                    // list
                    this.mPendingDownloads.remove(screenId);
                }
            } else {
                // Has a pending download, use it.
                downloadSetting = downloadSettingsQueue.remove();
                break;
            }
        }

        // Remove the empty screen from the list
        if (listOfEmptyQueuesToRemove != null) {
            // Empty screens are collected and removed after the loop. Removing from
            // mScreenListOldestFirst while iterating it would throw
            // ConcurrentModificationException.
            this.mScreenListOldestFirst.removeAll(listOfEmptyQueuesToRemove);
        }

        return downloadSetting;
    }

    /**
     * If we exceed the maximum number of connections queue the download,
     * otherwise start it.
     */
    private void startOrQueueDownload(DownloadSettings settings, int screenId) {

        // An IMMEDIATE_PRIORITY request bypasses the slot limit. The number of running tasks can
        // therefore exceed getMaxSimultDownloads.
        if (this.mDownloadingTasks.size() >= mConfiguration.getMaxSimultDownloads()
                && settings.imagePriority != IMMEDIATE_PRIORITY) {
            this.addToPendingDownload(settings, screenId);

            Log.d(TAG, "Adding queued download. Queue length: " + mPendingDownloads.size()
                    + " file " + truncateForLog(settings));

        } else {
            // Start a new task to download the next URL
            DownloadImageTask downloadTask = new DownloadImageTask();
            mDownloadingTasks.put(settings.getImageKey(), downloadTask);
            downloadTask.execute(settings);
        }
    }

    /**
     * Pop this request in a queue so it can run shortly
     */
    private void addToPendingDownload(DownloadSettings settings, int screenId) {

        if (screenId == -1) {
            // -1 is the screen id used when a download is re-run from the queue. Such a request is
            // never expected to be queued again.
            throw new RuntimeException("Unexpected screen id");
        } else {
            // Add this this settings to the pending screen

            if (!mScreenListOldestFirst.contains(screenId)) {
                // The first time a screen queues work fixes its place in the oldest-first order.
                // Later requests from the same screen do not move it.
                mScreenListOldestFirst.add(screenId);
            }

            PriorityBlockingQueue<DownloadSettings> downloadSettingsQueue = this.mPendingDownloads
                    .get(screenId);

            if (downloadSettingsQueue == null) {

                downloadSettingsQueue = new PriorityBlockingQueue<ImageDownloadService.DownloadSettings>();
                this.mPendingDownloads.put(screenId, downloadSettingsQueue);
            }

            downloadSettingsQueue.add(settings);
        }
    }

    /** Track when a download completes, start the next queued one and notify listeners. */
    private void downloadCompleted(DownloadResult downloadResult) {

        // Remove this task from our in-progress list
        this.mDownloadingTasks.remove(downloadResult.imageKey);
        // Holds the just-finished file for a short time so a vacuum running meanwhile will not
        // pick it from the expired set. This runs for every result, including failures and offline
        // results.
        addToDoNotDeleteList(downloadResult.localPath, false);

        startNextQueuedDownload();

        // Notify all listeners
        this.sendBroadcastResult(downloadResult);
    }

    private class DownloadResult {
        public String imageKey;
        public int statusCode;
        public String localPath;
        private String remoteUrl;

        public DownloadResult(DownloadSettings downloadSettings, final int statusCode) {
            this.imageKey = downloadSettings.getImageKey();
            this.statusCode = statusCode;
            this.localPath = downloadSettings.localPath;
            this.remoteUrl = downloadSettings.remoteUrl;
        }
    }

    /**
     * @param context
     * @param filePath remote url of the image
     * @returns true if a recent enough file exists in cache
     */
    public static boolean isCacheOk(Context context, String filePath) {

        if (filePath == null) {
            Log.w(TAG, "checking cache for null file");
            return false;
        }

        String localFile = getLocalPath(context, filePath);

        File gifFile = new File(localFile);
        if (gifFile.exists()) {
            long now = System.currentTimeMillis();
            long tooOld = now - IMAGE_CACHE_AGE_MS;
            long then = gifFile.lastModified();
            // The cached copy counts only if it was modified within IMAGE_CACHE_AGE_MS (12 h). For
            // example, a file written 13 h ago fails and is downloaded again.
            if (then > tooOld) {
                return true;
            } else {
                Log.d(TAG, "file too old");
                return false;
            }
        }
        return false;
    }

    /**
     * deletes a cached file from the filesystem.
     * 
     * @param filePath full path to the file
     */
    public static void deleteCachedFile(String filePath) {

        if (filePath == null) {
            Log.w(TAG, "trying to delete null file");
            return;
        }

        File localFile = new File(filePath);
        if (localFile.exists()) {
            localFile.delete();
        }
    }

    /** Returns at most the last 30 characters of the remote url. */
    public static String truncateForLog(DownloadSettings settings) {
        String url;
        if (settings.remoteUrl == null) {
            url = null;
        } else {
            url = settings.remoteUrl;
            if (url.length() > 30) {
                // Keeps only the tail. For example, a 45-character URL logs its last 30
                // characters.
                url = url.substring(url.length() - 30);
            }
        }
        return url;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mCachingDownloadServiceBinder;
    }

    public interface ImageDownloadListener {
        public void onImageDownloadResult(boolean success, int resultCode, Bundle resultData);

        public int getScreenId();
    }

    public static class ImageDownloadResultReceiver extends ResultReceiver {
        WeakReference<ImageDownloadListener> mParent;

        public ImageDownloadResultReceiver(ImageDownloadListener parent) {
            this(new Handler(), parent);
        }

        public ImageDownloadResultReceiver(Handler handler, ImageDownloadListener parent) {
            super(handler);
            this.mParent = new WeakReference<ImageDownloadListener>(parent);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The listener is held weakly, so it can be collected while a download runs. The
            // result is then dropped.
            if (this.mParent == null || this.mParent.get() == null) {
                Log.w(TAG, "ImageDownloadResultReceiver.onReceiveResult() - null parent error.");
                return;
            }
            switch (resultCode) {
                case STATUS_SUCCESS:
                    this.mParent.get().onImageDownloadResult(true, resultCode, resultData);
                    break;

                default:
                    this.mParent.get().onImageDownloadResult(false, resultCode, resultData);
            }
        }
    }

    /**
     * Service downloads in a background thread.
     */
    private class DownloadImageTask extends AsyncTask<DownloadSettings, Integer, DownloadResult> {

        @Override
        protected DownloadResult doInBackground(DownloadSettings... params) {

            DownloadSettings downloadSettings = params[0];
            DownloadResult downloadResult = new DownloadResult(downloadSettings,
                    STATUS_INTERNAL_ERROR);

            if (downloadSettings.remoteUrl != null) {
                Log.d(TAG, "Downloading: " + truncateForLog(downloadSettings));

                HttpGet request;
                try {
                    request = new HttpGet(URI.create(downloadSettings.remoteUrl));
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "invalid image url", e);
                    return downloadResult;
                }
                int timeouts;

                // With maxAttempts of 0 or less, no request is made and the result stays
                // STATUS_INTERNAL_ERROR.
                for (timeouts = 0; timeouts < downloadSettings.maxAttempts; timeouts++) {
                    int total = 0;
                    BufferedInputStream urlStream = null;
                    DefaultHttpClient client;
                    HttpResponse response;
                    HttpParams httpParams;

                    // Build HTTP CLient
                    httpParams = new BasicHttpParams();

                    // The same timeout value is used for connecting and for each socket read, in
                    // ms.
                    HttpConnectionParams.setConnectionTimeout(httpParams, downloadSettings.timeout);
                    HttpConnectionParams.setSoTimeout(httpParams, downloadSettings.timeout);

                    client = new DefaultHttpClient(httpParams);

                    try {
                        response = client.execute(request);

                        // Check if there was an HTTP error

                        int statusCode = response.getStatusLine().getStatusCode();
                        // Any status other than 200 counts as a server error. The body is not read
                        // and the attempt is retried.
                        if (statusCode != 200) {
                            downloadResult.statusCode = STATUS_SERVER_ERROR;
                        } else {
                            HttpEntity entity = response.getEntity();
                            urlStream = new BufferedInputStream(entity.getContent(), 8192);
                        }

                    } catch (ClientProtocolException e) {
                        Log.d(TAG, "download error", e);
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "download error", e);
                    } catch (SocketTimeoutException e) {
                        Log.d(TAG, "Download timed out", e);
                        downloadResult.statusCode = STATUS_TIMEOUT;
                    } catch (IOException e) {
                        Log.d(TAG, "download error", e);
                    }

                    // The body is written to a .tmp file and renamed afterwards, so localPath
                    // never holds a partially written body from this attempt.
                    String tempFilePath = downloadSettings.localPath + ".tmp";

                    // Download the file
                    if (urlStream != null) {
                        try {
                            byte[] buffer = new byte[2000];
                            int bytes;
                            File tempFile = new File(tempFilePath);
                            FileOutputStream fileToSaveTo = new FileOutputStream(tempFile);
                            OutputStream out = new BufferedOutputStream(fileToSaveTo, 8192);

                            // Write each buffer to disk.
                            while ((bytes = urlStream.read(buffer)) != -1) {
                                total += bytes;
                                out.write(buffer, 0, bytes);
                            }

                            out.close();
                            fileToSaveTo.close();
                            urlStream.close();

                            Log.d(TAG, "finished downloading: " + downloadSettings.remoteUrl);
                        } catch (FileNotFoundException e) {
                            total = 0;
                            Log.d(TAG, "download build error fnf", e);
                        } catch (IOException e) {
                            total = 0;
                            Log.d(TAG, "download build error io", e);
                        }
                    }

                    // Any non-empty body ends the retries. If the rename fails, the loop still
                    // stops, and the status from this attempt is kept.
                    if (total > 0) {
                        // Rename temp file
                        File tempFile = new File(tempFilePath);
                        if (tempFile.renameTo(new File(downloadSettings.localPath))) {
                            // Successful download.
                            downloadResult.statusCode = STATUS_SUCCESS;
                        }
                        break;
                    } else {
                        // Cleanup temp file
                        File tempFile = new File(tempFilePath);
                        if (tempFile.exists()) {
                            Log.d(TAG, "Deleting partial download: " + tempFilePath);
                            tempFile.delete();
                        }

                        // Cleanup
                        File localFile = new File(downloadSettings.localPath);
                        // A failed attempt also deletes an existing file at localPath. A forced
                        // re-download that fails therefore leaves nothing cached.
                        if (localFile.exists()) {
                            Log.d(TAG, "Deleting partial download: " + downloadSettings.localPath);
                            localFile.delete();
                        }

                        // There is no delay after the last attempt. With maxAttempts 2 and
                        // retryDelay 2000, a failing request waits once for 2 s.
                        if (timeouts < (downloadSettings.maxAttempts - 1)) {
                            try {
                                // Sleep this thread and try again later
                                Log.d(TAG, "Retrying in " + downloadSettings.retryDelay + "ms");
                                // Waits on this task's own monitor, which acts as a sleep. An
                                // interrupt sets STATUS_INTERNAL_ERROR, but the loop goes on to
                                // the next attempt.
                                syncWait(downloadSettings.retryDelay);

                            } catch (InterruptedException e) {
                                downloadResult.statusCode = STATUS_INTERNAL_ERROR;
                                Log.d(TAG, "image re-download error", e);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "Null URL parameter");
            }

            return downloadResult;
        }

        synchronized private void syncWait(int delay) throws InterruptedException {
            wait(delay);
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            // onPostExecute runs on the main thread. The task maps and queues are therefore only
            // changed there.
            downloadCompleted(result);
        }
    }

    private static class Configuration {
        private static final int DEFAULT_TIMEOUT = 10000;
        private static final int SLOW_CONNECT_TIMEOUT = 30000;

        private static final int DEFAULT_MAX_ATTEMPTS = 2;
        private static final int SLOW_CONNECT_MAX_ATTEMPTS = 2;

        private static final int DEFAULT_RETRY_DELAY = 2000;
        private static final int SLOW_CONNECT_RETRY_DELAY = 2000;

        private static final boolean DEFAULT_FORCE_DOWNLOAD = false;
        private static final boolean SLOW_CONNECT_FORCE_DOWNLOAD = false;

        private static final int DEFAULT_MAX_SIMULTANEOUS_DOWNLOADS = 2;
        private static final int SLOW_MAX_SIMULTANEOUS_DOWNLOADS = 2;

        private int timeout = DEFAULT_TIMEOUT;
        private int maxAttemps = DEFAULT_MAX_ATTEMPTS;
        private int retryDelay = DEFAULT_RETRY_DELAY;
        private boolean forceDownload = DEFAULT_FORCE_DOWNLOAD;

        private int maxSimultDownloads = DEFAULT_MAX_SIMULTANEOUS_DOWNLOADS;

        /** time this object was created */
        private long mCreationTime;

        /** after this much time the configuration object should be refreshed */
        private static final long TIME_UNTIL_NEED_NEW_CONFIG = 20 * 1000;

        public Configuration(Context context) {

            mCreationTime = System.currentTimeMillis();

            if (!NetworkTools.is3GOrBetterConnected(context)) {
                Log.v(TAG, "using slow params");
                timeout = SLOW_CONNECT_TIMEOUT;
                maxAttemps = SLOW_CONNECT_MAX_ATTEMPTS;
                retryDelay = SLOW_CONNECT_RETRY_DELAY;
                forceDownload = SLOW_CONNECT_FORCE_DOWNLOAD;
                maxSimultDownloads = SLOW_MAX_SIMULTANEOUS_DOWNLOADS;
            }
        }

        public int getMaxSimultDownloads() {
            return maxSimultDownloads;
        }

        public boolean getDefaultForceDownload() {
            return forceDownload;
        }

        public int getDefaultRetryDelay() {
            return retryDelay;
        }

        public int getDefaultMaxAttemps() {
            return maxAttemps;
        }

        public int getDefaultTimeout() {
            return timeout;
        }

        public boolean isOld() {
            if (System.currentTimeMillis() - mCreationTime > TIME_UNTIL_NEED_NEW_CONFIG) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class DownloadSettings implements Comparable<DownloadSettings> {
        private String remoteUrl;
        private String localPath;

        public int timeout;
        public int maxAttempts;
        public int retryDelay;
        public boolean forceDownload;
        public int imagePriority;

        public DownloadSettings(Context context, Bundle extras, Configuration config) {

            // Get details about the request
            remoteUrl = extras.getString(ImageDownloadService.EXTRA_URL);
            localPath = getLocalPath(context, remoteUrl);

            this.timeout = extras.getInt(ImageDownloadService.EXTRA_TIMEOUT,
                    config.getDefaultTimeout());

            // Download settings
            maxAttempts = extras.getInt(ImageDownloadService.EXTRA_MAX_ATTEMPTS,
                    config.getDefaultMaxAttemps());
            retryDelay = extras.getInt(ImageDownloadService.EXTRA_RETRY_DELAY,
                    config.getDefaultRetryDelay());
            forceDownload = extras.getBoolean(ImageDownloadService.EXTRA_FORCE_DOWNLOAD,
                    config.getDefaultForceDownload());
            imagePriority = extras.getInt(ImageDownloadService.EXTRA_IMAGE_PRIORITY,
                    IMAGE_PRIORITY_LOW);
        }

        public String getImageKey() {
            return localPath;
        }

        @Override
        public int compareTo(DownloadSettings another) {
            // PriorityBlockingQueue hands out its least element first, so with this ordering a
            // higher imagePriority is removed before a lower one. For example, IMAGE_PRIORITY_HIGH
            // (50) against IMAGE_PRIORITY_LOW (0) gives -50, so the HIGH entry is the head.
            return another.imagePriority - this.imagePriority;
        }
    }

    /**
     * Stop the self after a period of time has passed with no active work
     */
    private Runnable mStopSelfRunnable = new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "tick");

            stopSelfIfNoPendingWork();

        }
    };

    /**
     * Ask the service to stop itself after a short waiting period if all the downloads are complete
     * and there are no pending downloads
     */
    private void resetStopServiceTimeout() {

        // Removing the callback first keeps at most one pending stop check.
        if (sStopSelf) {
            this.mHandler.removeCallbacks(mStopSelfRunnable);
            this.mHandler.postDelayed(mStopSelfRunnable, STOP_SELF_WATCHDOG_TIMEOUT_MS);
        }
    }

    private void stopSelfIfNoPendingWork() {
        // Stop service if idle
        if (mDownloadingTasks.isEmpty() && mPendingDownloads.isEmpty()) {
            Log.d(TAG, "there were no more tasks. stopping Image service");

            // The vacuum is scheduled as an alarm before stopping, since the vacuum command is
            // handled by starting this service again.
            if (needToVacuum() != VACUUM_NOT_NEEDED) {
                scheduleVacuumAlarm(false);
            }

            stopSelf();
        } else {
            resetStopServiceTimeout();
        }
    }

    /**
     * Checks to see if the cache is too large, and if so deletes the oldest files.
     */
    private void handleStartVacuumCommand() {

        Log.d(TAG, "handleStartVacuumCommand");
        int res = this.needToVacuum();

        if (res != VACUUM_NOT_NEEDED) {
            // before we start vacuuming lets make sure there is no current
            // activity in the service
            boolean serviceInIdle = this.mDownloadingTasks.isEmpty()
                    && this.mPendingDownloads.isEmpty();
            // A critical cache size is vacuumed even while downloads are running. A merely large
            // cache waits until the service is idle.
            if (res == VACUUM_CRITICAL || serviceInIdle) {
                Log.d(TAG, "vacuuming..." + res);
                long then = System.currentTimeMillis();

                trimOldEntriesFromDoNotDeleteList();
                ArrayList<File> toDelete = this.findOldFilesToDelete();

                // Falls back to deleting by comparator order when no file is older than
                // IMAGE_CACHE_AGE_MS. Held files are not excluded on this path.
                if (toDelete.size() == 0) {
                    // there weren't any old files, delete the oldest ones
                    toDelete = this.findAnyFilesToDelete();
                }

                int numberDeleted = this.deleteFiles(toDelete);

                // After a round that deleted something, another round is scheduled in 15 s, so the
                // cache shrinks in small steps until it is under the limit.
                if (numberDeleted > 0) {
                    if (sSelfVacuum) {
                        this.scheduleVacuumAlarm(true);
                    }
                }

                long now = System.currentTimeMillis();
                Log.d(TAG, "vacuuming done... took: " + (now - then));
            } else {
                Log.d(TAG, "vacuuming not critical, service working");
            }
        }
    }

    public static void willDecodeFile(String localPath) {
        addToDoNotDeleteList(localPath, true);
    }

    private static void addToDoNotDeleteList(String localPath, boolean longTime) {
        sDoNotDelete.add(localPath);

        long now = System.currentTimeMillis();
        if (longTime) {
            // A file about to be decoded is held for 60 s. A file that just finished downloading
            // is held for 10 s.
            sDoNotDeleteUntil.add(now + 60 * 1000);
        } else {
            sDoNotDeleteUntil.add(now + 10 * 1000);
        }

        // The list is trimmed here only once it passes 100 entries. It is also trimmed at the
        // start of each vacuum.
        if (sDoNotDeleteUntil.size() > 100) {
            trimOldEntriesFromDoNotDeleteList();
        }
    }

    private static void trimOldEntriesFromDoNotDeleteList() {
        Long now = System.currentTimeMillis();
        // An entry is dropped only once its keep-until time lies more than two minutes in the
        // past. For example, an entry made with the 10 s hold survives about 2 min 10 s after it
        // was added.
        Long tooOld = now - 2 * 60 * 1000;
        boolean keepTrimming;
        do {
            keepTrimming = false;
            // Only the head is examined, and trimming stops at the first entry that has not
            // expired. sDoNotDelete and sDoNotDeleteUntil are parallel lists: index i of each
            // describes the same path. They must always be added to and removed from together.
            if (sDoNotDeleteUntil.size() > 0 && sDoNotDeleteUntil.getFirst() < tooOld) {
                Log.d(TAG, "trimming file from recently used");
                sDoNotDelete.removeFirst();
                sDoNotDeleteUntil.removeFirst();
                keepTrimming = true;
            }
        } while (keepTrimming);
    }

    private void scheduleVacuumAlarm(boolean soon) {
        Log.d(TAG, "scheduleVacuumAlarm");
        Calendar cal = Calendar.getInstance();
        if (soon) {
            cal.add(Calendar.SECOND, 15);
        } else {
            cal.add(Calendar.SECOND, 50);
        }
        Intent intent = new Intent(this, ImageCacheVacuumReceiver.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm
        // replaces any pending one.
        PendingIntent sender = PendingIntent.getBroadcast(this, 192837, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device. The vacuum runs when the device is next awake after
        // the set time.
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);
    }

    /**
     * Figures out whether we need to vacuum the image cache. Vacuuming the image cache just deletes
     * the oldest files.
     * 
     * @return Either VACUUM_NOT_NEEDED, VACUUM_NEEDED, or VACUUM_CRITICAL
     */
    private int needToVacuum() {
        Log.v(TAG, "checking vacuum");
        String location = getLocalDirectory(this);
        File dir = new File(location);

        long then = System.currentTimeMillis();
        // The size is in KB. Thresholds are 20480 KB for VACUUM_NEEDED and 30720 KB for
        // VACUUM_CRITICAL, each exceeded strictly.
        long newKb = (ImageDownloadService.dirSize(dir)) / 1024;
        long now = System.currentTimeMillis();

        Log.v(TAG, "current image cache size (kb): " + newKb);
        Log.v(TAG, "time to check cache size:  " + (now - then));

        if (newKb > VACUUM_CACHE_SIZE_KB_CRITICAL) {
            return VACUUM_CRITICAL;

        } else if (newKb > VACUUM_CACHE_SIZE_KB_NORMAL) {
            return VACUUM_NEEDED;
        }

        return VACUUM_NOT_NEEDED;
    }

    private static long dirSize(File dir) {

        long result = 0;

        Stack<File> dirlist = new Stack<File>();
        dirlist.clear();

        dirlist.push(dir);

        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.pop();

            File[] fileList = dirCurrent.listFiles();
            if (fileList == null) {
                // If any directory in the walk cannot be listed, the whole size is reported as 0.
                // needToVacuum then returns VACUUM_NOT_NEEDED.
                result = 0;
                break;
            }

            for (int i = 0; i < fileList.length; i++) {

                if (fileList[i].isDirectory()) {
                    dirlist.push(fileList[i]);
                } else {
                    result += fileList[i].length();
                }
            }
        }
        return result;
    }

    private ArrayList<File> findOldFilesToDelete() {
        long minDate = System.currentTimeMillis() - IMAGE_CACHE_AGE_MS;

        ArrayList<File> toDelete = new ArrayList<File>();

        File dir = new File(getLocalDirectory(this));

        if (!dir.exists()) {
            return toDelete;
        }

        List<File> sortedFiles = Arrays.asList(dir.listFiles());

        Collections.sort(sortedFiles, new FileTimestampComparator());

        for (File toConvert : sortedFiles) {
            if (toConvert.lastModified() < minDate) {
                if (!sDoNotDelete.contains(toConvert.getAbsolutePath())) {
                    toDelete.add(toConvert);
                } else {
                    Log.d(TAG, "ignoring a file on the recently used list");
                }

                // The size test runs after the add, so a round can collect
                // VACUUM_MAX_FILES_TO_DELETE_AT_ONCE + 1 files. With the value 5 that is 6 files.
                if (toDelete.size() > VACUUM_MAX_FILES_TO_DELETE_AT_ONCE) {
                    break;
                }
            }
        }

        return toDelete;
    }

    private ArrayList<File> findAnyFilesToDelete() {
        ArrayList<File> toDelete = new ArrayList<File>();

        File dir = new File(getLocalDirectory(this));
        if (!dir.exists()) {
            return toDelete;
        }

        LinkedList<File> sortedFiles = new LinkedList<File>(Arrays.asList(dir.listFiles()));

        Collections.sort(sortedFiles, new FileTimestampComparator());

        for (File toConvert : sortedFiles) {
            toDelete.add(toConvert);

            // The count is checked after adding, so up to VACUUM_MAX_FILES_TO_DELETE_AT_ONCE + 1
            // files (6) are returned, taken in comparator order. Files on the do-not-delete list
            // are not skipped here.
            if (toDelete.size() > VACUUM_MAX_FILES_TO_DELETE_AT_ONCE) {
                break;
            }
        }

        return toDelete;
    }

    /**
     * Delete (really delete) files from local storage
     * 
     * @param toDelete the files to delete
     */
    private int deleteFiles(ArrayList<File> toDelete) {
        if (toDelete == null || toDelete.size() == 0) {
            return 0;
        }
        int deleteCount = 0;
        for (File toDeleteFile : toDelete) {
            if (!toDeleteFile.delete()) {
                Log.w(TAG, "could not delete a file: " + toDeleteFile.getAbsolutePath());
            } else {
                deleteCount += 1;
            }
        }
        return deleteCount;
    }

    private class FileTimestampComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            // Orders files by last-modified time, older first: if rhs was modified later than lhs
            // the result is -1, so lhs sorts ahead. Equal times compare as 0.
            return (rhs.lastModified() > lhs.lastModified()) ? -1
                    : (rhs.lastModified() < lhs.lastModified()) ? 1
                            : 0;
        }
    }
}
