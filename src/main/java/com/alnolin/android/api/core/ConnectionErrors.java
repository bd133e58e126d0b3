/*
 * Callers tell failures apart by comparing against these three constants.
 */
package com.alnolin.android.api.core;

/**
 * The kinds of failure the request handlers report to their callers
 *
 */
public enum ConnectionErrors {
	
	HttpConnectionTimeout,
	SocketTimeout,
	ResponseError

}
