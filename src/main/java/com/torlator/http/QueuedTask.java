package com.torlator.http;

/**
 * A task that has been queued to run, together with its request.
 */
class QueuedTask implements Comparable
{
	final HttpClientService service;

	/** The task. */
	public HttpTransferTask task;

	/** The request. */
	public HttpRequest request;
	/**
	 * Instantiates a new queued task.
	 *
	 * @param service the service
	 * @param request the request
	 * @param task the task
	 */
	public QueuedTask(HttpClientService service, HttpRequest request, HttpTransferTask task)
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
		// Reverse order, so a larger getBufferSize value sorts first. Subtraction can overflow for
		// values far apart.
		return other.request.getBufferSize() - this.request.getBufferSize();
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
