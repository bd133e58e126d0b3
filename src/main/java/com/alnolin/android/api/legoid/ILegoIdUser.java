package com.alnolin.android.api.legoid;

/**
 * A user object as delivered to the sign-in and signed-in user callbacks.
 */
public interface ILegoIdUser {
	
	/**
	 * Method validating if the user has been authenticated or not.
	 * @return Boolean value indicating whether user has logged in.
	 */
	public Boolean userIsAuthenticated();
	
	/**
	 * Method for returning the user name of the user.
	 * @return String value of the user's user name.
	 */
	public String getUserName();
	
}
