package com.alnolin.android.api.projectlog;

import com.alnolin.android.api.core.ConnectionErrors;

/**
 * Observer interface for the DeleteProject class
 */
public interface IDeleteProject {
	
	/**
	 * Called on request complete
	 * 
	 */
	public void onDeleteProjectRequestComplete(String result);
	
	/**
	 * Called on request failed
	 * 
	 * @param error : The ConnectionError object
	 * @param message : A error message about the failed request
	 */
	public void onDeleteProjectRequestFailed(ConnectionErrors error, String message);
	
	/**
	 * Called on request canceled
	 * 
	 * @param canceled : A boolean value. True if the request is canceled and false if it is not.
	 */
	public void onDeleteProjectRequestCancelled(Boolean canceled);

}
