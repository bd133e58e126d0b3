package com.alnolin.android.api.projectlog;

import com.alnolin.android.api.core.ConnectionErrors;

/**
 * Observer interface for the GetUserAvatar class
 */
public interface IGetUserAvatar {
	
	/**
	 * Called on request complete
	 * 
	 */
	public void onUserAvatarRetrieved(String avatar);
	
	/**
	 * Called on request failed
	 * 
	 * @param error : The ConnectionError object
	 */
	public void onUserAvatarRequestFailed(ConnectionErrors error);
	
	/**
	 * Called on request canceled
	 * 
	 * @param canceled : A boolean value. True if the request is canceled and false if it is not.
	 */
	public void onUserAvatarRequestCancelled(Boolean canceled);
}
