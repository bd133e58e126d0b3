/*
 * Outcomes a request can end with, from success to network offline.
 */
package com.torlator.http;

public enum RequestResult {
	SUCCESS, 
	FAILED_WITH_STALE_CACHE,
	SERVER_ERROR, 
	TIMEOUT, 
	INTERNAL_ERROR,
	NETWORK_OFFLINE
}
