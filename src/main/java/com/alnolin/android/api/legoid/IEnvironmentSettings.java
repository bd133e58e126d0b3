/*
 * Addresses that each environment class supplies; the String overloads place the given locale into
 * the path.
 */
package com.alnolin.android.api.legoid;

public interface IEnvironmentSettings {
	
	String LEGOID_LOGIN_URL();
	String LEGOID_LOGIN_URL(String languageAndCountry);
	String LEGO_ID_SIGN_UP_URL();
	String LEGO_ID_SIGN_UP_URL(String languageAndCountry);
	String LEGO_SIGN_UP_COMPLETE_BASE_URL();
	String LEGO_SIGN_UP_BELOW_13_COMPLETE_URL();
	String LEGO_ID_GET_SIGNED_IN_USER();
}
