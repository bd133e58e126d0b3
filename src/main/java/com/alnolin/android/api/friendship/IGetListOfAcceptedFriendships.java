/*
 * Receives the outcome of a request for accepted friendships: a result string, a ConnectionErrors
 * failure with a detail string, or a cancellation flag.
 */
package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.ConnectionErrors;

public interface IGetListOfAcceptedFriendships {
	
	void onGetListOfAcceptedFriendshipsRequestComplete(String jsonResult);
	
	void onGetListOfAcceptedFriendshipsRequestFailed(ConnectionErrors error, String connectionID);
	
	void onGetListOfAcceptedFriendshipsRequestCancelled(Boolean canceled);

}
