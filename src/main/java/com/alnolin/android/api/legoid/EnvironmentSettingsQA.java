/*
 * Returns fixed login, sign-up, sign-up completion and signed-in-user addresses for the QA
 * environment. Each locale overload starts from the en-us address and rebuilds it with the locale
 * as the first path segment, but only when the locale is non-null and non-empty. The locale is
 * inserted exactly as passed.
 */
package com.alnolin.android.api.legoid;

public class EnvironmentSettingsQA implements IEnvironmentSettings {
	
	public String LEGOID_LOGIN_URL(){
		
		return "https://account.webqa.vendor.example/en-us/mobile/login.aspx";
	}

	/**
	 * With locale en-gb the result ends in en-gb/mobile/login.aspx; with null it ends in
	 * en-us/mobile/login.aspx.
	 */
	public String LEGOID_LOGIN_URL(String locale){
		
		String url = "https://account.webqa.vendor.example/en-us/mobile/login.aspx";
		
		if(locale != null && !locale.isEmpty()){
			url = "https://account.webqa.vendor.example/" + locale + "/mobile/login.aspx";
		}
		
		return url;
	}
	
	public String LEGO_ID_SIGN_UP_URL(){
		
		return "https://account.webqa.vendor.example/en-us/mobile/signup.aspx";
	}
	
	public String LEGO_ID_SIGN_UP_URL(String locale){
		
		String url = "https://account.webqa.vendor.example/en-us/mobile/signup.aspx";
		
		if(locale != null && !locale.isEmpty()){
			url = "https://account.webqa.vendor.example/" + locale + "/mobile/signup.aspx";
		}
		
		return url;
	}
	
	public String LEGO_SIGN_UP_COMPLETE_BASE_URL(){
		
		return "http://www.webqa.vendor.example/en-US/Default.aspx";
	}
	
	public String LEGO_SIGN_UP_BELOW_13_COMPLETE_URL() {
		
		return "http://www.webqa.vendor.example/en-US/mobile/Done.aspx";
	}
	
	public String LEGO_ID_GET_SIGNED_IN_USER(){
		
		return "http://services.webqa.vendor.example/Mobile/GetAuthenticatedUsername.ashx";
	}

}
