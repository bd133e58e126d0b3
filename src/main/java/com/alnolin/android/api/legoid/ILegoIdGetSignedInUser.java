package com.alnolin.android.api.legoid;

import com.alnolin.android.api.core.ConnectionErrors;

/**
 * The failure callback gets a ConnectionErrors value plus a detail string.
 */
public interface ILegoIdGetSignedInUser {
	
	/**
	 * Callback method for retrieving a signed in user.
	 * @param user The retrieved user object.
	 */
	public void onSignedInUserRetrieved(ILegoIdUser user);
	
	/**
	 * Callback method for failed request for signed in user.
	 * @param error Which type of connection error occurred.
	 * @param connectionID Details of the error.
	 */
	public void onSignedInUserRequestFailed(ConnectionErrors error, String connectionID);
	
	/**
	 * Callback method for cancelled request for signed in user.
	 * @param canceled Whether the request was cancelled.
	 */
	public void onSignedInUserRequestCancelled(Boolean canceled);
	
}
