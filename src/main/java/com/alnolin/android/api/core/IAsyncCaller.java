/*
 * Contract between a request object and the HTTP handlers: the handler calls the notify methods
 * when it finishes, fails or is cancelled.
 */
package com.alnolin.android.api.core;

/**
 * 
 * Methods for a Async Caller
 *
 */
public interface IAsyncCaller {
	
	/**
	 * @param jsonString
	 */
	void notifyCallerOnPostExecute(String jsonString);
	
	void notifyCallerOnRequestCancelled();
	/**
	 * @param error
	 * @param message
	 */
	void notifyCallerOnConnectionFailure(ConnectionErrors error, String message);
	
	
	//public methods
	void cancelRequest();
	
	void executeRequest();
	
}
