/*
 * Receives the outcome of a request for requested friendships: a result string, a ConnectionErrors
 * failure with a detail string, or a cancellation flag.
 */
package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.ConnectionErrors;

public interface IGetListOfRequestedFriendships {
	
	void onGetListOfRequestedFriendshipsRequestComplete(String jsonResult);
	
	void onGetListOfRequestedFriendshipsRequestFailed(ConnectionErrors error, String connectionID);
	
	void onGetListOfRequestedFriendshipsRequestCancelled(Boolean canceled);

}
