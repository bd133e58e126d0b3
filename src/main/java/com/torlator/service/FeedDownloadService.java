/*
 * Fetches HTTP responses as text, caches them on the device, and reports each outcome to the
 * caller through a ResultReceiver. A caller starts the service with an Intent built by the static
 * downloadFeed helpers or by hand from the EXTRA_ keys. onStartCommand turns the extras into a
 * DownloadSettings and either answers from a fresh cache entry or runs a DownloadFeedTask. That
 * task builds and sends the request on a background thread, retries when asked, stores successes,
 * then hands back to downloadCompleted on the main thread. downloadCompleted falls back to any
 * stale copy on failure before sendDownloadResult packs the Bundle. Cache entries live in the
 * "FeedCache" SharedPreferences file, keyed by an MD5 hex string of method, URL, query and post
 * bytes.
 */
package com.torlator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.torlator.tools.BRSerializer;
import com.torlator.tools.NetworkTools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Started service; its only per-instance state is the application context and mDownloadTasks, and
 * everything else goes through the shared preferences file and the cache directory.
 */
public class FeedDownloadService extends Service {

    // set to false to ignore cache & force re-downloading of feeds
    private static boolean sUseCachedFeeds = true;

    /**
     * Bodies longer than this many chars (String length, not bytes) go to a file instead of the
     * preferences; a 6001-char body is written to disk, a 6000-char one is stored inline.
     */
    private static final int MAX_SHARED_PREF_SIZE = 6000;
    /**
     * Every cache entry for a key K uses up to three preference names: K itself (inline body), K +
     * "FDS_File" (path of the on-disk body) and K + "FDS_Timestamp" (store time in ms).
     */
    private static final String CACHE_FILE = "FeedCache";
    private static final String CACHE_FIELD_FILE = "FDS_File";
    private static final String CACHE_FIELD_TIMESTAMP = "FDS_Timestamp";

    /**
     * Milliseconds; with the default, an entry stored 30000 ms ago is fresh and one stored 90000
     * ms ago is refetched.
     */
    private static final long DEFAULT_CACHE_LIFETIME = 60000;
    /**
     * Milliseconds, applied both to opening the connection and to each socket read.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * One attempt means no retry, so the retry delay below only matters when a caller raises
     * maxAttempts.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 1;
    private static final int DEFAULT_RETRY_DELAY = 2000;

    private static final boolean DEFAULT_FORCE_DOWNLOAD = false;
    private static final boolean DEFAULT_DO_NOT_CACHE = false;
    private static final boolean DEFAULT_DO_NOT_SEND_DATA_BACK = false;

    /**
     * AUTO is resolved at download time: GET when no post or multipart parameters were supplied,
     * POST otherwise.
     */
    private static final int DEFAULT_METHOD = 0;
    public static final int METHOD_AUTO = 0;
    public static final int METHOD_GET = 1;
    public static final int METHOD_PUT = 2;
    public static final int METHOD_POST = 3;
    public static final int METHOD_DELETE = 4;

    /**
     * Only used by the receiver when the result Bundle is null; a missing EXTRA_REQUEST_ID in the
     * Intent becomes 0, not this value.
     */
    public static final int REQUEST_ID_UNKNOWN = Integer.MIN_VALUE;

    public static final String TAG = "FeedDownloadService";

    /**
     * Assigned at the start of every onStartCommand, so it is set before any task can finish and
     * call readFromStaleCache.
     */
    private Context mAppContext;

    /**
     * In-flight tasks grouped by cache key; a list is needed because several requests with the
     * same key can run at once. Only touched from onStartCommand and onPostExecute, both on the
     * main thread, so no locking is used.
     */
    private HashMap<String, List<DownloadFeedTask>> mDownloadTasks;

    /**
     * Every EXTRA_ name is this canonical name plus a suffix, e.g.
     * com.torlator.service.FeedDownloadService.URL.
     */
    public static final String CANONICAL_NAME = FeedDownloadService.class.getCanonicalName();
    public static final String EXTRA_URL = CANONICAL_NAME + ".URL";
    public static final String EXTRA_CACHE_LIFETIME = CANONICAL_NAME + ".lifetime";
    public static final String EXTRA_TIMEOUT = CANONICAL_NAME + ".timeout";
    public static final String EXTRA_FORCE_DOWNLOAD = CANONICAL_NAME + ".forceDownload";

    public static final String EXTRA_MAX_ATTEMPTS = CANONICAL_NAME + ".maxAttempts";
    public static final String EXTRA_RETRY_DELAY = CANONICAL_NAME + ".retryDelay";

    public static final String EXTRA_DO_NOT_CACHE = CANONICAL_NAME + ".doNotCache";
    public static final String EXTRA_DO_NOT_SEND_DATA_BACK = CANONICAL_NAME + ".doNotSendDataBack";

    public static final String EXTRA_RECEIVER = CANONICAL_NAME + ".receiver";

    /**
     * These four extras are byte arrays produced by BRSerializer; DownloadSettings deserializes
     * them, and the raw query and post bytes also feed the cache key.
     */
    public static final String EXTRA_HEADERS = CANONICAL_NAME + ".headers";
    public static final String EXTRA_QUERY = CANONICAL_NAME + ".query";
    public static final String EXTRA_POST = CANONICAL_NAME + ".post";
    public static final String EXTRA_MULTIPART_POST = CANONICAL_NAME + ".multipart";

    /**
     * Echoed back unchanged under BUNDLE_REQUEST_ID so one listener can tell several requests
     * apart.
     */
    public static final String EXTRA_REQUEST_ID = CANONICAL_NAME + ".id";

    /**
     * One of the METHOD_ constants; none of the downloadFeed helpers set it, so they always
     * produce AUTO requests.
     */
    public static final String EXTRA_METHOD = CANONICAL_NAME + ".method";

    public static final String EXTRA_USER_AGENT = CANONICAL_NAME + ".userAgent";

    /**
     * Keys of the result Bundle filled in by sendDownloadResult.
     */
    public static final String BUNDLE_REQUEST_ID = "requestId";

    public static final String BUNDLE_HTTP_STATUS = "httpStatus";
    /**
     * Holds a BRSerializer byte array of the header map; deserializeMapFromByteArray turns it back
     * into a Map.
     */
    public static final String BUNDLE_RESPONSE_HEADERS = "responseHeaders";
    public static final String BUNDLE_EXTRAS = "extras";
    public static final String BUNDLE_KEY = "key";
    /**
     * Left out of the Bundle entirely when doNotSendDataBack is set.
     */
    public static final String BUNDLE_FEED = "feed";

    /**
     * Codes 1 and 2 are reported to listeners as success; 11 to 14 as failure. Code 2 replaces a
     * failure code when an older cached copy could be returned instead.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED_WITH_STALE_CACHE = 2;
    public static final int STATUS_SERVER_ERROR = 11;
    public static final int STATUS_TIMEOUT = 12;
    public static final int STATUS_INTERNAL_ERROR = 13;
    public static final int STATUS_NETWORK_OFFLINE = 14;

    /**
     * Returned by onBind for clients binding within the same process.
     */
    private final IBinder mCachingDownloadServiceBinder = new CachingDownloadServiceBinder();

    /**
     * getService is package-private, so only classes in this package can reach the service
     * instance through the binder.
     */
    public class CachingDownloadServiceBinder extends Binder {

        FeedDownloadService getService() {
            return FeedDownloadService.this;
        }
    }

    /**
     * Travels inside the Intent; the listener is held weakly so a pending download does not keep
     * it reachable. Results arrive on the Handler's thread, and the one-argument constructor
     * creates that Handler on the calling thread, which therefore needs a Looper.
     */
    public static class FeedDownloadResultReceiver extends ResultReceiver {

        WeakReference<FeedDownloadListener> mListener;

        public FeedDownloadResultReceiver(FeedDownloadListener listener) {
            this(new Handler(), listener);
        }

        public FeedDownloadResultReceiver(Handler handler, FeedDownloadListener listener) {
            super(handler);
            mListener = new WeakReference<FeedDownloadListener>(listener);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
           // If the listener was already collected, the result is dropped with only a warning.
           FeedDownloadListener listener = null;
           if (mListener != null) {
        	   listener = mListener.get();
           }
           if ( mListener == null || listener == null) {
               Log.w(TAG, "FeedDownloadResultReceiver.onReceiveResult() - null listener error.");
           } else {
               // Bundle.getInt yields 0 when the key is absent, so a result without a request id
               // reports 0.
               int requestId = REQUEST_ID_UNKNOWN;
               if (resultData != null) {
                   requestId = resultData.getInt(BUNDLE_REQUEST_ID);
               }
               // The receiver's result code is the service's statusCode, so
               // STATUS_FAILED_WITH_STALE_CACHE still counts as success here.
               switch (resultCode) {
                   case STATUS_SUCCESS:
                   case STATUS_FAILED_WITH_STALE_CACHE:
                       mListener.get().onFeedDownloadResult(requestId, true, resultCode, resultData);
                       break;
                   default:
                       mListener.get().onFeedDownloadResult(requestId, false, resultCode, resultData);
               }
           }
        }
    }

    /**
     * resultData carries the BUNDLE_ keys; statusCode is one of the STATUS_ constants, while the
     * HTTP code is under BUNDLE_HTTP_STATUS.
     */
    public static interface FeedDownloadListener {

        void onFeedDownloadResult(int requestId,
                                  boolean success,
                                  int statusCode,
                                  Bundle resultData);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance; entries are removed again as tasks complete.
        mDownloadTasks = new HashMap<String, List<DownloadFeedTask>>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for cache reads made later from downloadCompleted and readFromStaleCache.
        mAppContext = getApplicationContext();
        final Bundle extras = intent.getExtras();

        // With no extras there are no settings, so the result has a null receiver and
        // sendDownloadResult only logs; the caller hears nothing.
        if (extras == null) {
            Log.i(TAG, "Service started without extras.");
            sendDownloadResult(
                    createDownloadResult(
                            null,
                            null,
                            STATUS_INTERNAL_ERROR
                    )
            );
        } else {
            final DownloadSettings downloadSettings = createDownloadSettings(extras);

            // DELETE requests always go to the network and are never cached
            if (downloadSettings.method == METHOD_DELETE) {
                // Forcing the download skips the freshness check below; doNotCache also stops
                // doInBackground from storing the response.
                downloadSettings.forceDownload = true;
                downloadSettings.doNotCache = true;
            }
            // PUT requests always go to the network
            if (downloadSettings.method == METHOD_PUT) {
                downloadSettings.forceDownload = true;
            }

            // Looked up even when a download is forced; age is measured against the per-request
            // lifetime.
            final boolean cacheOk = isCacheOk(
                    mAppContext,
                    downloadSettings.key,
                    downloadSettings.cacheLifetime);

            // Example: lifetime 60000 and an entry stored 30 s ago with forceDownload false serves
            // the cache; stored 90 s ago, or forceDownload true, goes to the network.
            if (downloadSettings.forceDownload || !cacheOk) {
                // check to see if we're online
                if (!NetworkTools.isNetworkConnected(this)) {
                    // Offline requests pass a null task; tasks.remove(null) finds nothing, and the
                    // failure path can still upgrade the result to a stale cached copy.
                    downloadCompleted(
                            createDownloadResult(
                                    downloadSettings,
                                    null,
                                    STATUS_NETWORK_OFFLINE
                            ),
                            null
                    );
                } else {
                    // A fresh task per request, since an AsyncTask instance can only be executed
                    // once.
                    final DownloadFeedTask downloadFeedTask = new DownloadFeedTask();

                    // Registered before execute so downloadCompleted can find and remove it when
                    // the task ends.
                    if (!mDownloadTasks.containsKey(downloadSettings.key)) {
                        final List<DownloadFeedTask> tasks = new ArrayList<DownloadFeedTask>();
                        tasks.add(downloadFeedTask);
                        mDownloadTasks.put(downloadSettings.key, tasks);
                    } else {
                        mDownloadTasks.get(downloadSettings.key).add(downloadFeedTask);
                    }

                    downloadFeedTask.execute(downloadSettings);
                }
            } else {
                // Fresh cache answers immediately on the main thread without touching
                // mDownloadTasks.
                Log.d(TAG, "Used Cache");
                sendDownloadResult(
                        createDownloadResult(
                                downloadSettings,
                                getCachedFeed(mAppContext, downloadSettings.key),
                                STATUS_SUCCESS
                        )
                );
            }
        }

        // Not sticky: if the process is killed, the system will not recreate the service to
        // redeliver this Intent, so pending downloads are lost.
        return START_NOT_STICKY;
    }

    /**
     * Protected factory, so a subclass can return its own DownloadResult subtype; the
     * null-settings case is used for the missing-extras error.
     */
    protected DownloadResult createDownloadResult(
            DownloadSettings downloadSettings,
            String jsonFeed,
            int statusCode) {
        return new DownloadResult(
                downloadSettings,
                jsonFeed,
                statusCode
        );
    }

    /**
     * Also a protected factory; subclasses can parse extra Intent fields by overriding it.
     */
    protected DownloadSettings createDownloadSettings(Bundle extras) {
        return new DownloadSettings(extras);
    }

    /**
     * Convenience entry point with the one-minute default lifetime; without a listener no receiver
     * is attached and results are only logged.
     */
    public static void downloadFeed(Context context,
                                    FeedDownloadListener listener,
                                    String url,
                                    int requestId) {
        downloadFeed(context, listener, url, requestId, DEFAULT_CACHE_LIFETIME);
    }

    /**
     * Builds an explicit Intent for this service; every other setting takes its DEFAULT_ value in
     * DownloadSettings.
     */
    public static void downloadFeed(Context context,
                                    FeedDownloadListener listener,
                                    String url,
                                    int requestId,
                                    long cacheLifetime) {
        Intent downloadIntent = new Intent(context, FeedDownloadService.class);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_URL, url);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_REQUEST_ID, requestId);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_CACHE_LIFETIME, cacheLifetime);

        if (listener != null) {
            FeedDownloadResultReceiver receiver = new FeedDownloadResultReceiver(listener);
            downloadIntent.putExtra(FeedDownloadService.EXTRA_RECEIVER, receiver);
        }

        context.startService(downloadIntent);
    }

    /**
     * Same as the previous helper plus a User-Agent; a null or empty value falls back to
     * NetworkTools' default string in the task.
     */
    public static void downloadFeed(Context context,
                                    FeedDownloadListener listener,
                                    String url,
                                    int requestId,
                                    long cacheLifetime,
                                    String userAgent) {
        Intent downloadIntent = new Intent(context, FeedDownloadService.class);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_URL, url);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_REQUEST_ID, requestId);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_CACHE_LIFETIME, cacheLifetime);

        if (listener != null) {
            FeedDownloadResultReceiver receiver = new FeedDownloadResultReceiver(listener);
            downloadIntent.putExtra(FeedDownloadService.EXTRA_RECEIVER, receiver);
        }

        // The User-Agent does not feed the cache key, so two agents asking for the same URL share
        // one cache entry.
        downloadIntent.putExtra(FeedDownloadService.EXTRA_USER_AGENT, userAgent);

        context.startService(downloadIntent);
    }

    /**
     * Fullest helper; method, headers, query, post and doNotSendDataBack are still left at their
     * defaults.
     */
    public static void downloadFeed(Context context,
                                    FeedDownloadListener listener,
                                    String url,
                                    int requestId,
                                    long cacheLifetime,
                                    int timeout,
                                    int maxAttempts,
                                    int retryDelay,
                                    boolean forceDownload,
                                    boolean doNotCache) {
        Intent downloadIntent = new Intent(context, FeedDownloadService.class);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_URL, url);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_REQUEST_ID, requestId);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_CACHE_LIFETIME, cacheLifetime);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_TIMEOUT, timeout);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_MAX_ATTEMPTS, maxAttempts);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_RETRY_DELAY, retryDelay);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_FORCE_DOWNLOAD, forceDownload);
        downloadIntent.putExtra(FeedDownloadService.EXTRA_DO_NOT_CACHE, doNotCache);

        if (listener != null) {
            FeedDownloadResultReceiver receiver = new FeedDownloadResultReceiver(listener);
            downloadIntent.putExtra(FeedDownloadService.EXTRA_RECEIVER, receiver);
        }

        context.startService(downloadIntent);
    }

    /**
     * Public so callers and subclasses can push a result themselves; the Bundle's result code is
     * statusCode, while the HTTP code travels separately.
     */
    public void sendDownloadResult(DownloadResult downloadResult) {
        if (downloadResult.resultReceiver == null) {
            Log.d(TAG, "resultReceiver was null");
        } else {
            final Bundle bundle = new Bundle();
            bundle.putInt(BUNDLE_REQUEST_ID, downloadResult.requestId);
            bundle.putInt(BUNDLE_HTTP_STATUS, downloadResult.httpStatus);
            bundle.putString(BUNDLE_KEY, downloadResult.key);
            // Always serialized, even when empty, because DownloadResult starts with an empty map
            // rather than null.
            bundle.putByteArray(BUNDLE_RESPONSE_HEADERS, BRSerializer.serializeToByteArray(downloadResult.responseHeaders));

            if (downloadResult.extras != null) {
                bundle.putBundle(BUNDLE_EXTRAS, downloadResult.extras);
            }
            if (!downloadResult.doNotSendDataBack) {
                bundle.putString(BUNDLE_FEED, downloadResult.jsonFeed);
            }

            // Delivered to FeedDownloadResultReceiver.onReceiveResult on the receiver's Handler
            // thread.
            downloadResult.resultReceiver.send(downloadResult.statusCode, bundle);
        }
    }

    /**
     * Runs on the main thread, either from onPostExecute or from the offline branch of
     * onStartCommand, so its map updates never race.
     */
    private void downloadCompleted(DownloadResult result, DownloadFeedTask downloadFeedTask) {
        final List<DownloadFeedTask> tasks = mDownloadTasks.get(result.key);

        if (tasks != null) {
            tasks.remove(downloadFeedTask);

            // Dropping empty lists keeps the map from holding one entry per key ever requested.
            if (tasks.isEmpty()) {
                mDownloadTasks.remove(result.key);
            }
        }

        // Every non-success code takes this path, including server errors, timeouts and offline;
        // the stale copy is used whatever its age.
        if (result.statusCode != STATUS_SUCCESS) {
            // if any task fails, read from the cache
            readFromStaleCache(result, downloadFeedTask);
        }

        sendDownloadResult(result);
    }

    /**
     * On a cache miss jsonFeed is set to null and the original failure code is kept; only a hit
     * turns the code into STATUS_FAILED_WITH_STALE_CACHE.
     */
    protected void readFromStaleCache(DownloadResult result, DownloadFeedTask downloadFeedTask) {
        result.jsonFeed = getCachedFeed(mAppContext, result.key);

        if (result.jsonFeed != null) {
            Log.d(TAG, "Sending Stale Cache");
            result.statusCode = STATUS_FAILED_WITH_STALE_CACHE;
        }
    }

    /**
     * Called on the background thread from doInBackground, only after success, where jsonFeed was
     * set from the read buffer and is therefore non-null. Returns false only when the file write
     * throws; the preferences are then left untouched.
     */
    public boolean storeFeed(DownloadResult result) {
        final String json = result.jsonFeed;
        final String key = result.key;
        final SharedPreferences settings = getSharedPreferences(CACHE_FILE, 0);
        final SharedPreferences.Editor editor = settings.edit();

        if (json.length() > MAX_SHARED_PREF_SIZE) {
            // The key is a 32-char MD5 hex string, so the file is "<hex>.feed" in the app's cache
            // directory.
            final String filePath = getLocalFilePath(getApplicationContext(), key);
            final File file = new File(filePath);

            try {
                final OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);
                // Written with the platform default charset, matching the FileReader that
                // getCachedFeed uses to read it back.
                out.write(json.getBytes());
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Only one form may exist per key, because getCachedFeed prefers the file pointer
            // whenever it is present.
            editor.putString(key + CACHE_FIELD_FILE, filePath);
            editor.remove(key); // delete the previous value if we had saved one there
        } else {
            editor.putString(key, json);
            // Removing the pointer makes getCachedFeed fall back to this inline value.
            editor.remove(key + CACHE_FIELD_FILE);
        }

        // Written on every store; isCacheOk and deleteExpiredCache measure age from it.
        editor.putLong(key + CACHE_FIELD_TIMESTAMP, System.currentTimeMillis());

        // commit writes synchronously, which is acceptable here because this runs off the main
        // thread.
        editor.commit();
        return true;
    }

    /**
     * Removes all three preference entries for a key and deletes its file, if any, in one commit.
     */
    public static void deleteFeed(Context context, String key) {
        final SharedPreferences settings = context.getSharedPreferences(CACHE_FILE, 0);
        final SharedPreferences.Editor editor = settings.edit();

        deleteFeed(settings, editor, key);

        editor.commit();
    }

    /**
     * Shares the caller's editor so several deletions can be batched; the caller must commit.
     */
    private static void deleteFeed(SharedPreferences settings, SharedPreferences.Editor editor, String key) {
        editor.remove(key + CACHE_FIELD_TIMESTAMP);

        if (settings.contains(key + CACHE_FIELD_FILE)) {
            final File file = new File(settings.getString(key + CACHE_FIELD_FILE, null));
            if (file.exists()) {
                file.delete();
            }
            editor.remove(key + CACHE_FIELD_FILE);
        }

        editor.remove(key);
    }

    /**
     * Finds each key by its timestamp entry, e.g. "abc…FDS_Timestamp" gives root "abc…", and
     * deletes entries older than expireDuration ms. Changes go through the editor, so the getAll
     * snapshot being iterated is not modified mid-loop.
     */
    public static void deleteExpiredCache(Context context, long expireDuration) {
        final SharedPreferences settings = context.getSharedPreferences(CACHE_FILE, 0);
        final SharedPreferences.Editor editor = settings.edit();
        final Map<String, ?> prefs = settings.getAll();
        final long now = System.currentTimeMillis();
        long lastUpdate;
        String rootKey;

        for (String s : prefs.keySet()) {
            if (s.contains(CACHE_FIELD_TIMESTAMP)) {
                lastUpdate = settings.getLong(s, 0);
                // Strips the suffix by length, so the root key is everything before the final
                // "FDS_Timestamp".
                rootKey = s.substring(0, s.length() - CACHE_FIELD_TIMESTAMP.length());

                if ((now - lastUpdate) > expireDuration) {
                    deleteFeed(settings, editor, rootKey);
                }
            }
        }

        editor.commit();
    }

    /**
     * Deletes every on-disk body first, since clearing the preferences would lose their paths,
     * then wipes the whole FeedCache preferences file.
     */
    public static void deleteAllCache(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(CACHE_FILE, 0);
        final SharedPreferences.Editor editor = settings.edit();
        final Map<String, ?> prefs = settings.getAll();

        for (String key : prefs.keySet()) {
            if (key.contains(CACHE_FIELD_FILE)) {
                final File file = new File(settings.getString(key, null));
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        editor.clear();
        editor.commit();
    }

    /**
     * Returns null when nothing is stored. When the file path is used, readLine drops line
     * terminators, so "a\nb" comes back as "ab".
     */
    public static String getCachedFeed(Context context, String key) {
        String result = null;
        final SharedPreferences settings = context.getSharedPreferences(CACHE_FILE, 0);

        // The file pointer wins over any inline value.
        if (settings.contains(key + CACHE_FIELD_FILE)) {
            final String filePath = settings.getString(key + CACHE_FIELD_FILE, null);

            try {
                final FileReader fileReader = new FileReader(filePath);
                final StringBuilder stringBuilder = new StringBuilder();

                try {
                    final BufferedReader reader = new BufferedReader(fileReader, 8192);

                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    result = stringBuilder.toString();
                } catch (IOException e) {
                    // A broken file removes the whole entry, so the next isCacheOk reports a miss
                    // and the feed is fetched again.
                    deleteFeed(context, key);
                    Log.e(TAG, "IOException when reading cached file", e);
                    result = null;
                } finally {
                    fileReader.close();
                }
            } catch (FileNotFoundException e) {
                deleteFeed(context, key);
                Log.e(TAG, "FileNotFoundException when reading cached file", e);
                result = null;
            } catch (IOException e) {
                deleteFeed(context, key);
                Log.e(TAG, "IOException when closing cached file", e);
                result = null;
            }
        } else {
            // The inline value, or null if the key was never stored.
            result = settings.getString(key, null);
        }

        return result;
    }

    /**
     * True only when caching is enabled, the entry is younger than cacheDuration ms and its data
     * still exists. A missing timestamp reads as 0, so the age is huge and the check fails; a
     * cacheDuration of 0 or less never passes.
     */
    public static boolean isCacheOk(Context context, String key, long cacheDuration) {
        boolean cacheOk = false;

        if (sUseCachedFeeds) {
            final SharedPreferences settings = context.getSharedPreferences(CACHE_FILE, 0);
            final long lastUpdate = settings.getLong(key + CACHE_FIELD_TIMESTAMP, 0);
            final long now = System.currentTimeMillis();

            if ((now - lastUpdate) < cacheDuration) {
                if (settings.contains(key + CACHE_FIELD_FILE)) {
                    final File file = new File(settings.getString(key + CACHE_FIELD_FILE, null));
                    // Only checks that the file exists, because files in the cache directory can
                    // be removed by the system while the preference entry remains.
                    cacheOk = file.exists();
                } else {
                    cacheOk = settings.contains(key);
                }
            }
        }

        return cacheOk;
    }

    /**
     * Cache-directory path for large bodies; storeFeed records it in the preferences so later
     * reads do not recompute it.
     */
    private static String getLocalFilePath(Context context, String key) {
        return context.getCacheDir().getAbsolutePath() + "/" + key + ".feed";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mCachingDownloadServiceBinder;
    }

    /**
     * Mutable carrier from the background task to the main thread. It copies routing fields from
     * the settings; with null settings the key, receiver and URL stay null and requestId stays 0.
     */
    protected static class DownloadResult {

        public boolean doNotCache;
        public Map<String, String> responseHeaders;
        public int statusCode;
        public int httpStatus;
        public String jsonFeed;
        public ResultReceiver resultReceiver;
        public int requestId;
        public boolean doNotSendDataBack;
        public String key;
        public Bundle extras;
        public String url;

        public DownloadResult(DownloadSettings downloadSettings, String jsonFeed, int statusCode) {
            this.jsonFeed = jsonFeed;
            this.statusCode = statusCode;

            if (downloadSettings != null) {
                this.resultReceiver = downloadSettings.resultReceiver;
                this.requestId = downloadSettings.requestId;
                this.doNotCache = downloadSettings.doNotCache;
                this.doNotSendDataBack = downloadSettings.doNotSendDataBack;
                this.key = downloadSettings.key;
                this.url = downloadSettings.url;
            }

            // An httpStatus of 0 in the result Bundle therefore means no HTTP response was
            // received.
            this.httpStatus = 0;
            this.responseHeaders = new HashMap<String, String>();
        }

        /**
         * Headers are stored by name in a HashMap, so a repeated header keeps only its last value.
         */
        public void storeResponseHeaders(Header[] headers) {
            if (headers == null || headers.length <= 0) {
                return;
            }

            for (Header h : headers) {
                responseHeaders.put(h.getName(), h.getValue());
            }
        }
    }

    /**
     * An inner class so it can reach storeFeed, createDownloadResult and downloadCompleted.
     * doInBackground does the network and cache write off the main thread; onPostExecute returns
     * to the main thread.
     */
    protected class DownloadFeedTask extends AsyncTask<DownloadSettings, Integer, DownloadResult> {

        /**
         * wait requires holding the task's monitor, which synchronized provides; no code here
         * calls notify, so it sleeps the full delay unless interrupted.
         */
        private synchronized void syncWait(int delay) throws InterruptedException {
            wait(delay);
        }

        @Override
        protected DownloadResult doInBackground(DownloadSettings... params) {
            final DownloadSettings downloadSettings = params[0];
            final DownloadResult result = downloadFeed(downloadSettings);

            // Only successful downloads are stored, and never when doNotCache is set, so DELETE
            // responses never reach the cache.
            if ((result.statusCode == STATUS_SUCCESS) && !result.doNotCache) {
                // store feed in the cache
                storeFeed(result);
            }

            return result;
        }

        /**
         * The result starts as STATUS_INTERNAL_ERROR, so every early return below reports that
         * code.
         */
        private DownloadResult downloadFeed(DownloadSettings downloadSettings) {
            final DownloadResult result = createDownloadResult(downloadSettings, null, STATUS_INTERNAL_ERROR);

            Log.d(TAG, "Downloading: "+ downloadSettings.url +" Method: "+downloadSettings.method);
            if (downloadSettings.url == null) {
                Log.i(TAG, "Null URL parameter");
                return result;
            }

            HttpUriRequest request = null;
            // Query parameters are merged into the URL before the method is resolved, so they
            // apply to every method.
            String url = NetworkTools.buildURL(
                    downloadSettings.url,
                    downloadSettings.queryParameters
            );
            // Resolves AUTO in place. The cache key was already built from the unresolved 0, so an
            // AUTO request and an explicit GET for the same URL use different keys.
            if (downloadSettings.method == METHOD_AUTO) {
                if (downloadSettings.postParameters == null && downloadSettings.multipartPostParameters == null) {
                    downloadSettings.method = METHOD_GET;
                } else {
                    downloadSettings.method = METHOD_POST;
                }
            }
            URI uri;
            try {
                // URI.create throws IllegalArgumentException for a malformed string, which ends
                // the download with the internal-error result.
                uri = URI.create(url);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "invalid feed url", e);
                return result;
            }
            switch (downloadSettings.method) {
                case METHOD_GET:
                    request = new HttpGet(uri);
                    break;
                case METHOD_POST:
                case METHOD_PUT:
                    // POST and PUT share the body-building code; only the request class differs.
                    if (downloadSettings.method == METHOD_POST)
                        request = new HttpPost(uri);
                    else
                        request = new HttpPut(uri);
                    try {
	                    // Multipart wins when both kinds are present, and the plain post
	                    // parameters are passed along to the multipart builder as well.
	                    if (downloadSettings.multipartPostParameters!=null && downloadSettings.multipartPostParameters.size() > 0) {
	                        // multipart post
	                        String stringBoundary = "0xKhTmLbOuNdArY";
	                        // The same boundary string goes into the Content-Type header and into
	                        // the body builder, so the two match.
	                        final String contentType = String.format(
	                        		"multipart/form-data; boundary=%s",
	                        		stringBoundary);
	                        ((HttpEntityEnclosingRequestBase)request).setHeader("Content-Type", contentType);
	    					((HttpEntityEnclosingRequestBase)request).setEntity(
	    							NetworkTools.dataForMultipartFormPostWithParameters(
	    									downloadSettings.postParameters, 
	    									downloadSettings.multipartPostParameters,
	    									stringBoundary));
	                    } else 	if (downloadSettings.postParameters!=null && downloadSettings.postParameters.size() > 0) {
	                        // Plain parameters become a UTF-8 url-encoded form body.
	                        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	
	                        for (String key : downloadSettings.postParameters.keySet())
	                            nvps.add(new BasicNameValuePair(key, downloadSettings.postParameters.get(key)));
	
							((HttpEntityEnclosingRequestBase)request).setEntity(
									new UrlEncodedFormEntity(nvps, "UTF-8"));
	                    } else {                    
	                        // we couldn't create post parameters
	                    	Log.e(TAG, "An empty set of post or multipartpost parameters were supplied.");
	                    	// A POST or PUT with no parameters of either kind is never sent and
	                    	// reports STATUS_INTERNAL_ERROR.
	                    	return result;
	                    }
                    } catch (UnsupportedEncodingException e) {
                    	// Thrown by UrlEncodedFormEntity for an unknown charset name; the request
                    	// is abandoned.
                    	Log.e(TAG,"Unsupported Encoding ", e);
                    	return result;
                    }

                    break;
                case METHOD_DELETE:
                    request = new HttpDelete(uri);
                    break;
                default:
                    Log.e(TAG, "Unsupported method: "+downloadSettings.method);
                    return result;
            }

            // An empty or missing agent uses the NetworkTools default for this app.
            if (TextUtils.isEmpty(downloadSettings.userAgent)) {
                request.setHeader(
                            "User-Agent",
                            NetworkTools.getUserAgentString(
                                    FeedDownloadService.this.getApplicationContext()
                            )
                        );
            } else {
                request.setHeader("User-Agent", downloadSettings.userAgent);
            }

            // Custom headers are applied after the User-Agent and setHeader replaces by name, so a
            // "User-Agent" entry here wins.
            if (downloadSettings.headers!=null && downloadSettings.headers.size() > 0) {
                for (String key : downloadSettings.headers.keySet())
                    request.setHeader(key, downloadSettings.headers.get(key));
            }

            // The same timeout value limits both connecting and each read, in milliseconds.
            HttpParams params = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(params, downloadSettings.timeout);
            HttpConnectionParams.setSoTimeout(params, downloadSettings.timeout);

            // A new client per task, so no connections or cookies are shared between downloads.
            final DefaultHttpClient httpClient = new DefaultHttpClient(params);

            // The same request object is resent on each attempt; maxAttempts of 0 or less sends
            // nothing and returns the internal-error result.
            for (int i = 0; i < downloadSettings.maxAttempts; i++) {
                final StringBuilder builder = new StringBuilder();
                BufferedReader reader = null;

                try {
                    final HttpResponse response = httpClient.execute(request);

                    // Recorded on every attempt, so the final result carries the last response's
                    // status and headers.
                    result.httpStatus = response.getStatusLine().getStatusCode();
                    result.storeResponseHeaders(response.getAllHeaders());

                    // Anything but exactly 200, including other 2xx codes, is a server error; the
                    // body is not read and the loop goes on to the next attempt.
                    if (result.httpStatus != 200) {
                        result.statusCode = STATUS_SERVER_ERROR;
                    } else {
                        // The response body is only read below, after the try block, when a 200
                        // set up this stream.
                        final InputStream data = response.getEntity().getContent();

                        // InputStreamReader here uses the platform default charset.
                        reader = new BufferedReader(new InputStreamReader(data));
                    }
                } catch (ClientProtocolException e) {
                    // This and the other generic catches leave statusCode as it was: internal
                    // error on the first attempt, or whatever an earlier attempt set.
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                    // Must be caught before IOException, its superclass; Java rejects a subclass
                    // catch placed after its superclass.
                    Log.d(TAG, "Download timed out");
                    result.statusCode = STATUS_TIMEOUT;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A null reader means no 200 body was obtained on this attempt.
                if (reader == null) {
                    // failure has already been handled
                } else {
                    String line;

                    try {
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                        // Success breaks out at once, skipping the retry wait.
                        result.statusCode = STATUS_SUCCESS;
                        result.jsonFeed = builder.toString();
                        break;
                    } catch (IOException e) {
                        // A read failure after a 200 keeps the previous status code and falls
                        // through to a retry if attempts remain.
                        e.printStackTrace();
                    }
                }

                // No wait after the last attempt; with maxAttempts 3 and retryDelay 2000 there are
                // at most two waits, adding up to 4000 ms.
                if (i < (downloadSettings.maxAttempts - 1)) {
                    try {
                        Log.d(TAG, "Retrying in " + downloadSettings.retryDelay +"ms");
                        syncWait(downloadSettings.retryDelay);
                    } catch (InterruptedException e) {
                        // An interrupted wait marks the result as an internal error, but the loop
                        // still continues to the next attempt.
                        result.statusCode = STATUS_INTERNAL_ERROR;
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the main thread, which is what keeps mDownloadTasks single-threaded.
         */
        @Override
        protected void onPostExecute(DownloadResult result) {
            downloadCompleted(result, this);
        }
    }

    /**
     * Parsed once from the Intent extras; every absent extra takes its DEFAULT_ value, except
     * requestId, which becomes 0.
     */
    protected static class DownloadSettings {

        public String url;
        public List<NetworkTools.BRMultipartPostDataParameter> multipartPostParameters;
        public Map<String, String> headers;
        public Map<String, String> postParameters;
        public Map<String, String> queryParameters;
        public long cacheLifetime;
        public int timeout;
        public int maxAttempts;
        public int retryDelay;
        public boolean forceDownload;
        public boolean doNotCache;
        public boolean doNotSendDataBack;
        public ResultReceiver resultReceiver;
        public int requestId;
        public int method;
        public String key;
        public String userAgent;

        @SuppressWarnings("unchecked")
        public DownloadSettings(Bundle extras) {
            url = extras.getString(EXTRA_URL);
            cacheLifetime = extras.getLong(EXTRA_CACHE_LIFETIME, DEFAULT_CACHE_LIFETIME);
            timeout = extras.getInt(EXTRA_TIMEOUT, DEFAULT_TIMEOUT);
            maxAttempts = extras.getInt(EXTRA_MAX_ATTEMPTS, DEFAULT_MAX_ATTEMPTS);
            retryDelay = extras.getInt(EXTRA_RETRY_DELAY, DEFAULT_RETRY_DELAY);
            forceDownload = extras.getBoolean(EXTRA_FORCE_DOWNLOAD, DEFAULT_FORCE_DOWNLOAD);
            doNotCache = extras.getBoolean(EXTRA_DO_NOT_CACHE, DEFAULT_DO_NOT_CACHE);
            doNotSendDataBack = extras.getBoolean(EXTRA_DO_NOT_SEND_DATA_BACK, DEFAULT_DO_NOT_SEND_DATA_BACK);
            // Absent when the caller passed no listener, which leaves resultReceiver null and
            // makes results log-only.
            resultReceiver = (ResultReceiver) extras.get(EXTRA_RECEIVER);
            requestId = extras.getInt(EXTRA_REQUEST_ID);
            method = extras.getInt(EXTRA_METHOD, DEFAULT_METHOD);
            userAgent = extras.getString(EXTRA_USER_AGENT);

            // Each map extra is deserialized only when its key is present; otherwise the field
            // stays null.
            if (extras.containsKey(EXTRA_HEADERS)) {
                headers = (Map<String, String>) BRSerializer.deserializeFromByteArray(extras.getByteArray(EXTRA_HEADERS));
            }
            if (extras.containsKey(EXTRA_POST)) {
                postParameters = (Map<String, String>) BRSerializer.deserializeFromByteArray(extras.getByteArray(EXTRA_POST));
            }
            if (extras.containsKey(EXTRA_QUERY)) {
                queryParameters = (Map<String, String>) BRSerializer.deserializeFromByteArray(extras.getByteArray(EXTRA_QUERY));
            }
            if (extras.containsKey(EXTRA_MULTIPART_POST)) {
                multipartPostParameters = (List<NetworkTools.BRMultipartPostDataParameter>) BRSerializer
                        .deserializeFromByteArray(extras.getByteArray(EXTRA_MULTIPART_POST));
                if (multipartPostParameters != null) {
                    // load file contents for parameters that only carry a file name
            		for (NetworkTools.BRMultipartPostDataParameter postParam: multipartPostParameters) {
            			// Parameters that arrive without data are filled from their file name
            			// here, during onStartCommand on the main thread, before the task starts.
            			if (postParam.data == null) {
            				postParam.data = BRSerializer.serializeFileToByteArray(postParam.fileName);
            				// When the file cannot be read the data stays null and only the
            				// successful case is logged.
            				if (postParam.data != null)
            					Log.v(TAG, "Param "+postParam.fileName + " is "+ postParam.data.length + " bytes ");
            			}
            		}
                } else {
                	Log.e(TAG,"An EXTRA_MULTIPART_POST was provided, but is null");
                }
            }

            // Only method, URL and the raw query and post bytes form the key; headers, multipart
            // data and User-Agent do not. A null URL hashes as an empty string.
            key = getKeyFromParameters(
                    url != null ? url : "",
                    extras.getByteArray(EXTRA_QUERY),
                    extras.getByteArray(EXTRA_POST),
                    method       );
        }
    }

    /**
     * Returns the 32-char hex MD5 of the data, or null if the runtime lacks MD5.
     */
    public static String getKeyFromData(byte[] data) {
        String rVal = null;

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);

            rVal = byteArrayToHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 algorithm is missing!");
            e.printStackTrace();
        }

        return rVal;
    }

    /**
     * Two lowercase hex digits per byte; %02x on a byte prints it as unsigned, so 10 gives "0a"
     * and -1 gives "ff".
     */
    public static String byteArrayToHexString(byte[] b) {
        final StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte element : b) sb.append(String.format("%02x", element));

        return sb.toString();
    }

    /**
     * Returns a new array holding a's bytes followed by b's.
     */
    public static byte[] concatByteArrays(byte[] a, byte[] b) {
        byte[] rVal = new byte[a.length + b.length];

        System.arraycopy(a, 0, rVal, 0, a.length);
        System.arraycopy(b, 0, rVal, a.length, b.length);

        return rVal;
    }

    public static String getKeyFromParameters(String url, byte[] query, byte[] post, int method) {
        final byte[] data;

        // Decimal text of the method, e.g. METHOD_POST contributes the single byte for "3".
        byte[] methodBytes = Integer.toString(method).getBytes();

        if (query != null && post != null) {
            data = concatByteArrays(methodBytes, concatByteArrays(url.getBytes(), concatByteArrays(query, post)));
        } else if (post != null) {
            data = concatByteArrays(methodBytes, concatByteArrays(url.getBytes(), post));
        } else if (query != null) {
            data = concatByteArrays(methodBytes, concatByteArrays(url.getBytes(), query));
        } else {
            data = concatByteArrays(methodBytes, url.getBytes());
        }

        return getKeyFromData(data);
    }

    /**
     * Decodes BUNDLE_RESPONSE_HEADERS, or any other BRSerializer map, back into a Map<String,
     * String>.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> deserializeMapFromByteArray(byte[] b) {
        return (Map<String, String>) BRSerializer.deserializeFromByteArray(b);
    }
}
