/*
 * Receives the outcome of a friendship-acceptance request: a result string, a ConnectionErrors
 * failure with a detail string, or a cancellation flag.
 */
package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.ConnectionErrors;

public interface IAcceptRequestedFriendship {
	
	void onAcceptRequestedFriendshipRequestComplete(String jsonResult);
	
	void onAcceptRequestedFriendshipRequestFailed(ConnectionErrors error, String connectionID);
	
	void onAcceptRequestedFriendshipRequestCancelled(Boolean canceled);

}
