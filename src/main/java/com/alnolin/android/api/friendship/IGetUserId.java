/*
 * Receives GetUserId's outcome; the second failure argument carries GetUserId's errorCode, and
 * GetUserId always reports cancellation with true.
 */
package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.ConnectionErrors;

public interface IGetUserId {
	
	void onGetUserIdRequestComplete(String jsonResult);
	
	void onGetUserIdRequestFailed(ConnectionErrors error, String connectionID);
	
	void onGetUserIdRequestCancelled(Boolean canceled);

}
