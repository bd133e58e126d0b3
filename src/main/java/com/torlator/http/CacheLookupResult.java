package com.torlator.http;

/**
 * Result of a cache lookup
 */
public enum CacheLookupResult {
	/**
	 * The request could not be looked up in the cache.
	 */
	INVALID_REQUEST,
	CACHE_HIT,
	TRANSFER_REQUIRED
}
