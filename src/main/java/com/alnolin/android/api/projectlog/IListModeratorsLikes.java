package com.alnolin.android.api.projectlog;

import com.alnolin.android.api.core.ConnectionErrors;

/**
 * Observer interface for the ListModeratorsLikes class
 */
public interface IListModeratorsLikes {
	
	/**
	 * Called on request complete
	 * 
	 */
	public void onListModeratorsLikesRequestComplete(String result);
	
	/**
	 * Called on request failed
	 * 
	 * @param error : The ConnectionError object
	 * @param message : An error message about the failed request
	 */
	public void onListModeratorsLikesRequestFailed(ConnectionErrors error, String message);
	
	/**
	 * Called on request canceled
	 * 
	 * @param canceled : A boolean value. True if the request is canceled and false if it is not.
	 */
	public void onListModeratorsLikesRequestCancelled(Boolean canceled);

}
