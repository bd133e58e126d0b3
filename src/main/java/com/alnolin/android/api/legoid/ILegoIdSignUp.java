package com.alnolin.android.api.legoid;

/**
 * Registration ends in one of two completion callbacks, depending on the below-13 case.
 */
public interface ILegoIdSignUp {
	
	/**
	 * Callback method for registration completion.
	 */
	public void onLEGOIdSignUpComplete();
	
	/**
	 * Callback method for underaged registration completion.
	 */
	public void onLEGOIdSignUpBelow13Complete();
	
	/**
	 * Callback method for load start of URL.
	 */
	public void onLEGOIdSignUpUrlLoadStarted();
	
	/**
	 * Callback method for load completion of URL.
	 */
	public void onLEGOIdSignUpUrlLoadCompleted();
	
	/**
	 * Reports an error raised while loading the signup page, with its code and description.
	 */
	public void onLEGOIdLoadUrlErrorReceived(int errorCode, String description);
	
}
