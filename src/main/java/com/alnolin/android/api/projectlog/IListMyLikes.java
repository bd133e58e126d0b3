package com.alnolin.android.api.projectlog;

import com.alnolin.android.api.core.ConnectionErrors;

/**
 * Observer interface for the ListMyLikes class
 */
public interface IListMyLikes {
	
	/**
	 * Called on request complete
	 * 
	 */
	public void onListMyLikesRequestComplete(String result);
	
	/**
	 * Called on request failed
	 * 
	 * @param error : The ConnectionError object
	 * @param message : An error message about the failed request
	 */
	public void onListMyLikesRequestFailed(ConnectionErrors error, String message);
	
	/**
	 * Called on request canceled
	 * 
	 * @param canceled : A boolean value. True if the request is canceled and false if it is not.
	 */
	public void onListMyLikesRequestCancelled(Boolean canceled);

}
