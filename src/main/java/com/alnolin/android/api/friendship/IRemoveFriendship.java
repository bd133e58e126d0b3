/*
 * Receives RemoveFriendship's outcome; RemoveFriendship forwards its error code as the second
 * failure argument and reports cancellation with true.
 */
package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.ConnectionErrors;

public interface IRemoveFriendship {
	
	void onRemoveFriendshipRequestComplete(String jsonResult);
	
	void onRemoveFriendshipRequestFailed(ConnectionErrors error, String connectionID);
	
	void onRemoveFriendshipRequestCancelled(Boolean canceled);

}
