/*
 * Holds one cached HTTP result, which HttpClientService serializes to a file and reads back.
 */
package com.linereader;

import java.io.Serializable;

/**
 * A response body kept in the HTTP cache, with its status and the time it was stored.
 */
public class ResponseBody implements Serializable {

	/**
	 * Changing this makes existing cache files fail to deserialize, so they read as cache misses.
	 */
	private static final long serialVersionUID = 1L;

	public String key;
	public int httpStatus;
	public String body;
	public long storedTime;

	public ResponseBody(String key, int httpStatus, String body, long storedTime) {
		this.key = key;
		this.httpStatus = httpStatus;
		this.body = body;
		this.storedTime = storedTime;
	}
}
