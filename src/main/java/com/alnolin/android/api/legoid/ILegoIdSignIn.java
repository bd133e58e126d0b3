package com.alnolin.android.api.legoid;

import com.alnolin.android.api.core.ConnectionErrors;

/**
 * Web page load failures come through onLEGOIdLoadUrlErrorReceived, separately from the connection
 * errors reported by onLEGOIdConnectionError.
 */
public interface ILegoIdSignIn {
	
	/**
	 * Generic callback method for error connection messages.
	 * @param error Which type of connection error occurred.
	 * @param connectionID Details of the error.
	 */
	public void onLEGOIdConnectionError(ConnectionErrors error, String connectionID);	
	
	/**
	 * Callback method for completion of signin request.
	 * @param isSignedIn Boolean indicating if signin request was successful or not.
	 * @param user Resulting user object
	 * @param message Generic message for a signin request 
	 */
	public void onLEGOIdsignInComplete(Boolean isSignedIn, ILegoIdUser user, String message);
	
	/**
	 * Callback method for load start of URL.
	 */
	public void onLEGOIdSignInUrlLoadStarted();
	
	/**
	 * Callback method for load completion of URL.
	 */
	public void onLEGOIdSignInUrlLoadCompleted();
	
	/**
	 * Reports an error raised while loading the sign-in page, with its code and description.
	 */
	public void onLEGOIdLoadUrlErrorReceived(int errorCode, String description);

}
