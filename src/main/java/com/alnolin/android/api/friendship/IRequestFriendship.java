package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.ConnectionErrors;

/**
 * Callbacks for RequestFriendship, with the result as a JSON string.
 */
public interface IRequestFriendship {
	
	void onRequestFriendshipRequestComplete(String jsonResult);
	
	void onRequestFriendshipRequestFailed(ConnectionErrors error, String connectionID);
	
	void onRequestFriendshipRequestCancelled(Boolean canceled);

}
