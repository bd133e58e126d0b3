package com.alnolin.android.api.legoid;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Static factory methods only; each call returns a new, independent instance.
 */
public final class LegoIdService {
	
	/**
	 * Method for retrieving a signed in user.
	 * @param observer The parent activity/fragment implementing the callback methods
	 * @param context The main context which the handler use as reference
	 * @return Handler which can be used for cancelling the request.
	 */
	public static LoadSignedInLegoIdUser getSignedInUser(ILegoIdGetSignedInUser observer, Context context){
		
		LoadSignedInLegoIdUser loadSignedInUser = new LoadSignedInLegoIdUser(observer, context);
		
		return loadSignedInUser;
	}

	
	/**
	 * Method for retrieving a handler for signing in to LEGOId.
	 * 
	 * @param webviewplaceHolder The viewgroup that will hold the resulting Webview component
	 * @param observer The parent activity/fragment implementing the callback methods
	 * @return LegoIdSignInHandler for the sign in
	 */
	public static LegoIdSignInHandler getLegoIdSignInHandler(ViewGroup webviewplaceHolder, ILegoIdSignIn observer){
		
		LegoIdSignInHandler signInHandler = new LegoIdSignInHandler(webviewplaceHolder, observer);
		
		return signInHandler;
	}

	/**
	 * Method for retrieving a handler for signing up to LEGOId.
	 * 
	 * @param webviewplaceHolder The viewgroup that will hold the resulting Webview component
	 * @param observer The parent activity/fragment implementing the callback methods
	 * @return LegoIdSignUpHandler for the sign up
	 */
	public static LegoIdSignUpHandler getLegoIdSignUpHandler(ViewGroup webviewplaceHolder, ILegoIdSignUp observer){
		
		LegoIdSignUpHandler signUpHandler = new LegoIdSignUpHandler(webviewplaceHolder, observer);
		
		return signUpHandler;
	}

}
