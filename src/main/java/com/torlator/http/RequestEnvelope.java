package com.torlator.http;

import android.os.ResultReceiver;

/**
 * Tracks the original request and result receiver for this request.
 */
class RequestEnvelope
{
	/**
	 * Kept so the envelope can reach the owning service.
	 */
	final HttpClientService service;
	/** The request. */
	public HttpRequest request;

	/** The receiver. */
	public ResultReceiver receiver;

	/**
	 * Instantiates a new request envelope.
	 *
	 * @param core the core
	 * @param request the request
	 * @param receiver the receiver
	 */
	public RequestEnvelope(HttpClientService core, HttpRequest request, ResultReceiver receiver) {
		// The request and receiver stay mutable so the service can replace them later.
		this.service = core;
		this.request = request;
		this.receiver = receiver;
	}
}
