package com.torlator.http;

/**
 * Outcome of a request; only SUCCESS carries documentation here.
 */
public enum HttpResponseStatus {

    /**
     * The request was handled successfully.
     */
    SUCCESS, FAILED_WITH_STALE_CACHE, SERVER_ERROR, TIMEOUT, INTERNAL_ERROR, NETWORK_OFFLINE

}
