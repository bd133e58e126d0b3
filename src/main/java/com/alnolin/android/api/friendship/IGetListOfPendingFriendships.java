/*
 * Receives the outcome of a request for pending friendships: a result string, a ConnectionErrors
 * failure with a detail string, or a cancellation flag.
 */
package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.ConnectionErrors;

public interface IGetListOfPendingFriendships {
	
	void onGetListOfPendingFriendshipsRequestComplete(String jsonResult);
	
	void onGetListOfPendingFriendshipsRequestFailed(ConnectionErrors error, String connectionID);
	
	void onGetListOfPendingFriendshipsRequestCancelled(Boolean canceled);

}
