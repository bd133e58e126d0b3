/*
 * Returns fixed login, sign-up, sign-up completion and signed-in-user addresses for the
 * development environment. The one-argument login and sign-up methods put the locale, unchanged,
 * as the first path segment in place of the default en-us. A null or empty locale returns the same
 * address as the no-argument method.
 */
package com.alnolin.android.api.legoid;

public final class EnvironmentSettingsDEV implements IEnvironmentSettings {
	
	public String LEGOID_LOGIN_URL(){
		
		return "https://account.dev.internal.example/en-us/mobile/login.aspx";
	}
	
	/**
	 * A locale of de-de gives the path de-de/mobile/login.aspx; the locale is not checked or
	 * lower-cased.
	 */
	public String LEGOID_LOGIN_URL(String locale){
		
		String url = "https://account.dev.internal.example/en-us/mobile/login.aspx";
		
		if(locale != null && !locale.isEmpty()){
			url = "https://account.dev.internal.example/" + locale + "/mobile/login.aspx";
		}
		
		return url;
	}
	
	public String LEGO_ID_SIGN_UP_URL(){
		
		return "https://account.dev.internal.example/en-us/mobile/signup.aspx";
	}
	
	public String LEGO_ID_SIGN_UP_URL(String locale){
		
		String url = "https://account.dev.internal.example/en-us/mobile/signup.aspx";
		
		if(locale != null && !locale.isEmpty()){
			url = "https://account.dev.internal.example/" + locale + "/mobile/signup.aspx";
		}
		
		return url;
	}
	
	public String LEGO_SIGN_UP_COMPLETE_BASE_URL(){
		
		return "http://www.dev.internal.example/en-US/Default.aspx";
	}
	
	public String LEGO_SIGN_UP_BELOW_13_COMPLETE_URL() {
		
		return "http://www.dev.internal.example/en-US/mobile/Done.aspx";
	}
	
	public String LEGO_ID_GET_SIGNED_IN_USER(){
		
		return "http://services.dev.internal.example/Mobile/GetAuthenticatedUsername.ashx";
	}
}
