/*
 * Moves each request through three stages keyed by BRHttpRequest.getKey. A fresh cache file
 * answers the request at once; a key already in waitingEnvelopes just gains another envelope; a
 * new key gets an envelope list and a QueuedTask. startQueuedTasks moves queued work into the
 * static runningTasks up to the limit. Each transfer reports back through onTransferProgress and
 * onTransferComplete, which fan out to every envelope under the key and free the slot.
 * lastActivityTime and runningTasks are static, so the heartbeat and the static cache helpers can
 * see them without an instance.
 */
package com.torlator.http;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import com.linereader.ResponseBody;
import com.torlator.tools.BRSerializer;
import com.torlator.tools.NetworkTools;
import com.torlator.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Runs HTTP requests in the background, one HttpTransferTask each, and hands every result to its
 * listener on the main thread. Response bodies are cached on disk by request key: a request made
 * within its cache time is answered from there, and one that fails falls back to the stale copy.
 * The service stops itself after a minute with nothing to do.
 */
public class HttpClientService extends Service
{
	public static final String TAG = HttpClientService.class.getSimpleName();

	static final String MULTIPART_BOUNDARY = "0xKhTmLbOuNdArY";

	/**
	 * Extra names carry the class name as a prefix to keep them apart from other extras in the
	 * same intent.
	 */
	private static final String EXTRA_REQUEST = TAG + ".request";
	private static final String EXTRA_RECEIVER = TAG + ".receiver";
	private static final String EXTRA_CACHE_TIME = TAG + ".cacheTime";
	private static final String BUNDLE_RESPONSE = "response";
	private static final String BUNDLE_PROGRESS = "progress";

	/**
	 * Result codes sent through the ResultReceiver; ListenerReceiver treats any code other than
	 * RESULT_PROGRESS as a result, which is successful only for RESULT_SUCCESS.
	 */
	private static final int RESULT_FAILURE = 0;
	private static final int RESULT_SUCCESS = 1;
	private static final int RESULT_PROGRESS = 2;

	/**
	 * Counted against the static runningTasks, so at most two transfers run at once.
	 */
	private static final int MAX_RUNNING_TASKS = 2;

	/** Time of the last request, progress or result; the heartbeat measures inactivity from it. */
	static long lastActivityTime;

	/** Transfers now running, across service instances. */
	static Collection<HttpTransferTask> runningTasks = new ArrayList<HttpTransferTask>();

	/** Where storeResponse writes; set when the service is created. */
	private static File cacheDir;

	/** Requests waiting for a free slot, highest priority first. */
	private final PriorityQueue<QueuedTask> pendingTasks = new PriorityQueue<QueuedTask>();

	/** Envelopes waiting on each request key; a request already under way is joined, not repeated. */
	private final HashMap<String, List<RequestEnvelope>> waitingEnvelopes = new HashMap<String, List<RequestEnvelope>>();

	private Handler handler;
	private HeartbeatRunnable heartbeat;

	public interface HttpClientListener
	{
		void onHttpClientResult(int requestId, boolean success, BRHttpResponse response);

		void onHttpClientProgress(int requestId, BRHttpProgress progress);
	}

	/**
	 * Hands results and progress to the listener on the main thread, with the caller's request id.
	 */
	private static class ListenerReceiver extends ResultReceiver
	{
		private final HttpClientListener listener;
		private final int requestId;

		ListenerReceiver(HttpClientListener listener, int requestId)
		{
			// This main-looper Handler is what moves delivery onto the main thread, so send may be
			// called from any thread.
			super(new Handler(Looper.getMainLooper()));
			this.listener = listener;
			this.requestId = requestId;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle data)
		{
			if(resultCode == RESULT_PROGRESS)
			{
				listener.onHttpClientProgress(requestId, (BRHttpProgress) data.getSerializable(BUNDLE_PROGRESS));
			}
			else
			{
				listener.onHttpClientResult(requestId, resultCode == RESULT_SUCCESS,
						(BRHttpResponse) data.getSerializable(BUNDLE_RESPONSE));
			}
		}
	}

	/**
	 * GETs the URL and reports to the listener. A body cached less than cacheTimeMs ago is
	 * delivered without a transfer; 0 always transfers.
	 */
	public static void performHttpRequest(Context context, HttpClientListener listener, String url,
			int requestId, long cacheTimeMs)
	{
		BRHttpRequest request = new BRHttpRequest();
		request.setUrl(url);
		// Only the URL and user agent are set, so the request keeps the default method and has no
		// parameters; its key follows from those.
		request.setUserAgent(NetworkTools.getUserAgentString(context));

		Intent intent = new Intent(context, HttpClientService.class);
		intent.putExtra(EXTRA_REQUEST, request);
		// The receiver goes in the intent; results sent to the copy that onStartCommand reads back
		// end up in this ListenerReceiver's onReceiveResult.
		intent.putExtra(EXTRA_RECEIVER, new ListenerReceiver(listener, requestId));
		intent.putExtra(EXTRA_CACHE_TIME, cacheTimeMs);
		// startService delivers the intent to onStartCommand and first creates the service when it
		// is not running.
		context.startService(intent);
	}

	static void keepAlive()
	{
		lastActivityTime = System.currentTimeMillis();
	}

	Handler getHandler()
	{
		return handler;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Kept static so storeResponse, which has no service instance, can write cache files from
		// the transfer thread.
		cacheDir = getCacheDir();
		handler = new Handler();
		heartbeat = new HeartbeatRunnable(this);
		keepAlive();
		// keepAlive comes first so the first heartbeat measures idle time from creation.
		heartbeat.rescheduleHeartbeat(this);
	}

	@Override
	public void onDestroy()
	{
		// Drops the pending heartbeat so it does not fire after the service is gone.
		handler.removeCallbacks(heartbeat);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		keepAlive();
		// A start without a request is logged and ignored, but it still counts as activity.
		if(intent == null || !intent.hasExtra(EXTRA_REQUEST))
		{
			Logger.error(TAG, "Service started without a request.");
			return START_NOT_STICKY;
		}
		BRHttpRequest request = (BRHttpRequest) intent.getSerializableExtra(EXTRA_REQUEST);
		RequestEnvelope envelope = new RequestEnvelope(this, request,
				(ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER));
		String key = request.getKey();

		ResponseBody cached = getCachedBody(this, key);
		// A body stored 45 000 ms ago is served for a cache time of 60 000. With a cache time of
		// 30 000 it is not served, and the request goes on to the join or transfer path.
		if(cached != null && System.currentTimeMillis() - cached.storedTime < intent.getLongExtra(EXTRA_CACHE_TIME, 0))
		{
			Logger.verbose(TAG, "Cache hit: " + request.getUrl());
			// A cache hit never enters the queue or the envelope map.
			send(envelope, RESULT_SUCCESS, BUNDLE_RESPONSE, responseFromCache(cached));
		}
		else if(waitingEnvelopes.containsKey(key))
		{
			// The later request rides on the transfer already under way and receives the same
			// response; its own cache time was already checked above.
			waitingEnvelopes.get(key).add(envelope);
		}
		else
		{
			List<RequestEnvelope> envelopes = new ArrayList<RequestEnvelope>();
			envelopes.add(envelope);
			waitingEnvelopes.put(key, envelopes);
			// The map entry must exist before the task is queued, since onTransferComplete finds
			// the envelopes by the response's key.
			pendingTasks.add(new QueuedTask(this, request, new HttpTransferTask(this)));
			startQueuedTasks();
		}
		return START_NOT_STICKY;
	}

	private void startQueuedTasks()
	{
		while(runningTasks.size() < MAX_RUNNING_TASKS && !pendingTasks.isEmpty())
		{
			// poll takes the highest priority first; tasks of equal priority come out in no set
			// order, as PriorityQueue does not keep insertion order.
			QueuedTask queued = pendingTasks.poll();
			// Added before it starts so that the size check of the loop counts it.
			runningTasks.add(queued.task);
			// The thread-pool executor lets the two allowed transfers run in parallel instead of
			// one after another.
			queued.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queued.request);
		}
	}

	/**
	 * Called on the main thread when a transfer ends; a stale cached body counts as success.
	 */
	void onTransferComplete(BRHttpResponse response, HttpTransferTask task)
	{
		keepAlive();
		runningTasks.remove(task);
		// Any other RequestResult, null included, reports failure.
		boolean success = response.getError() == RequestResult.SUCCESS
				|| response.getError() == RequestResult.FAILED_WITH_STALE_CACHE;
		// Removing the entry means a later request for the same key starts a fresh transfer
		// instead of joining this finished one.
		List<RequestEnvelope> envelopes = waitingEnvelopes.remove(response.getKey());
		if(envelopes != null)
		{
			for(RequestEnvelope envelope : envelopes)
			{
				send(envelope, success ? RESULT_SUCCESS : RESULT_FAILURE, BUNDLE_RESPONSE, response);
			}
		}
		startQueuedTasks();
	}

	void onTransferProgress(String key, BRHttpProgress progress)
	{
		keepAlive();
		// Progress goes to every envelope waiting on the key; the entry stays until the transfer
		// completes.
		List<RequestEnvelope> envelopes = waitingEnvelopes.get(key);
		if(envelopes != null)
		{
			for(RequestEnvelope envelope : envelopes)
			{
				send(envelope, RESULT_PROGRESS, BUNDLE_PROGRESS, progress);
			}
		}
	}

	private static void send(RequestEnvelope envelope, int resultCode, String name, Serializable value)
	{
		if(envelope.receiver != null)
		{
			Bundle data = new Bundle();
			data.putSerializable(name, value);
			envelope.receiver.send(resultCode, data);
		}
	}

	private static File cacheFile(File dir, String key)
	{
		// One file per key, named after the key with an .http suffix, in the app's cache
		// directory.
		return new File(dir, key + ".http");
	}

	/**
	 * Runs on the transfer thread.
	 */
	static void storeResponse(BRHttpResponse response)
	{
		// storedTime is taken at write time; the freshness check in onStartCommand subtracts it
		// from the current time.
		ResponseBody body = new ResponseBody(response.getKey(), response.getHttpStatus(),
				response.getResponseData(), System.currentTimeMillis());
		try
		{
			FileOutputStream out = new FileOutputStream(cacheFile(cacheDir, response.getKey()));
			out.write(BRSerializer.serializeToByteArray(body));
			out.close();
		}
		catch(IOException e)
		{
			// A failed write is only logged, and nothing is thrown to the caller.
			Logger.error(TAG, "Failed to cache " + response.getKey(), e);
		}
	}

	/**
	 * The stored body for the key, however old, or null.
	 */
	static ResponseBody getCachedBody(Context context, String key)
	{
		// Reads from context.getCacheDir(), the same directory that onCreate stored for writing.
		File file = cacheFile(context.getCacheDir(), key);
		if(!file.exists())
		{
			return null;
		}
		// A file that cannot be read or deserialized also gives null, which onStartCommand treats
		// as a miss.
		return (ResponseBody) BRSerializer.deserializeFromByteArray(BRSerializer.serializeFileToByteArray(file.getPath()));
	}

	static BRHttpResponse responseFromCache(ResponseBody body)
	{
		// Only key, status and body are kept in the cache, so a response built from it has no
		// headers or content type.
		BRHttpResponse response = new BRHttpResponse(body.key);
		response.setHttpStatus(body.httpStatus);
		response.setResponseData(body.body);
		response.setError(RequestResult.SUCCESS);
		return response;
	}

	/**
	 * Periodic heartbeat callback that stops the service after a period of inactivity.
	 */
	static class HeartbeatRunnable implements Runnable
	{
		/**
		 * Weak so that a pending callback on the handler does not keep a stopped service alive.
		 */
		private WeakReference<HttpClientService> serviceRef;

		public HeartbeatRunnable(HttpClientService service)
		{
			serviceRef = new WeakReference<HttpClientService>(service);
		}

		public void rescheduleHeartbeat(HttpClientService service)
		{
			// Removing the callback first ensures only one heartbeat is ever pending.
			service.getHandler().removeCallbacks(this);
			// One heartbeat every 20 s; with the 60 s limit in run, an idle service stops between
			// 60 and 80 s after its last activity.
			service.getHandler().postDelayed(this, 20000L);
		}

		/**
		 * Runs the heartbeat check for inactivity and queue activity.
		 */
		@Override
		public void run()
		{
			// Once the service has been collected, the callback does nothing and the heartbeat
			// chain ends.
			HttpClientService service = serviceRef.get();
			if(null != service)
			{
				// Unused. No sense going on.
				if(System.currentTimeMillis() - HttpClientService.lastActivityTime > 60000L
						&& HttpClientService.runningTasks.size() == 0)
				{
					Logger.verbose(HttpClientService.TAG, "Inactivity timeout, shutting down...");

					// stopSelf leads to onDestroy, which removes any heartbeat still queued; no
					// new heartbeat is posted on this path.
					service.stopSelf();
				}
				else
				{
					// Running transfers refresh the activity time, so the 60 s idle count starts
					// only once they end.
					if(HttpClientService.runningTasks.size() > 0)
					{
						HttpClientService.keepAlive();
					}

					Logger.verbose(HttpClientService.TAG, "Heartbeat");
					rescheduleHeartbeat(service);
				}
			}
		}
	}

	/**
	 * A task that has been queued to run, together with its request.
	 */
	static class QueuedTask implements Comparable
	{
		final HttpClientService service;

		/** The task. */
		public HttpTransferTask task;

		/** The request. */
		public BRHttpRequest request;
		/**
		 * Instantiates a new queued task.
		 *
		 * @param service the service
		 * @param request the request
		 * @param task the task
		 */
		public QueuedTask(HttpClientService service, BRHttpRequest request, HttpTransferTask task)
		{
			this.service = service;
			this.request = request;
			this.task = task;
		}

		/**
		 * Compares the priority of two tasks using their request priority information.
		 *
		 * @param other the other
		 * @return the int
		 */
		public int comparePriority(QueuedTask other)
		{
			// Reverse order, so a larger getPriority value sorts first. Subtraction can overflow for
			// values far apart.
			return other.request.getPriority() - this.request.getPriority();
		}

		/**
		 * Delegates to comparePriority.
		 */
		@Override
		public int compareTo(Object another)
		{
			// Throws ClassCastException when compared with anything other than a QueuedTask.
			return comparePriority((QueuedTask)another);
		}
	}

	/**
	 * Tracks the original request and result receiver for this request.
	 */
	static class RequestEnvelope
	{
		/**
		 * Kept so the envelope can reach the owning service.
		 */
		final HttpClientService service;
		/** The request. */
		public BRHttpRequest request;

		/** The receiver. */
		public ResultReceiver receiver;

		/**
		 * Instantiates a new request envelope.
		 *
		 * @param core the core
		 * @param request the request
		 * @param receiver the receiver
		 */
		public RequestEnvelope(HttpClientService core, BRHttpRequest request, ResultReceiver receiver) {
			// The request and receiver stay mutable so the service can replace them later.
			this.service = core;
			this.request = request;
			// Null when the starting intent carried no receiver; send then delivers nothing to
			// this envelope.
			this.receiver = receiver;
		}
	}
}
