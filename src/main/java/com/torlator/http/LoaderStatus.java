/*
 * Names the status values a loader reports, INITIALIZING through COMPLETE.
 */
package com.torlator.http;

public enum LoaderStatus {

    INITIALIZING, PREQUERY_COMPLETE, TRANSFERRING, PROCESSING, COMPLETE;

}
