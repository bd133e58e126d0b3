package com.torlator.http;

import java.lang.ref.WeakReference;

import com.torlator.util.Logger;

/**
 * Periodic heartbeat callback that stops the service after a period of inactivity.
 */
class HeartbeatRunnable implements Runnable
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
		service.getHandler().postDelayed(this, 20000L);
	}

	/**
	 * Runs the heartbeat check for inactivity and queue activity.
	 */
	@Override
	public void run()
	{
		HttpClientService service = serviceRef.get();
		if(null != service)
		{
			// Unused. No sense going on.
			if(System.currentTimeMillis() - HttpClientService.lastActivityTime > 60000L
					&& HttpClientService.runningTasks.size() == 0)
			{
				Logger.verbose(HttpClientService.TAG, "Inactivity timeout, shutting down...");

				service.stopSelf();
			}
			else
			{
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
