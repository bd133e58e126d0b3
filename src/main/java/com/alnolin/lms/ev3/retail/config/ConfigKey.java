/*
 * Names each config setting by the tag text it carries in the config XML, and maps tag text back
 * to its key.
 */
package com.alnolin.lms.ev3.retail.config;

public enum ConfigKey {
	
	ABOUT_BOTTLE_ROCKET("aboutbottlerocket"),
	ABOUT_LEGO_MINDSTORMS("aboutlegomindstorms"),
	COOKIE_POLICY("cookiepolicy"),
	CONNECTION_SUPPORT("connectsupport"),
	CUSTOMER_SERVICE("customerservice"),
	PRIVACY_POLICY("privacypolicy"),
	KILL_SWITCH("killswitch"),
	KILL_SWITCH_TEXT("killswitchtext"),
	
	MINIMUM_VERSION("minimumversion"),
	MINIMUM_VERSION_TEXT("minimumversiontext"),
	DIALOG_TITLE_WARNING_TEXT("warning"),
	DIALOG_BTN_OK_TEXT("ok"),
	DIALOG_BTN_PLAYSTORE_TEXT("gotostore");
	
	private String value;

	private ConfigKey(String value) {
		this.value = value;
	}
	
	/**
	 * Exact, case-sensitive linear match; unknown or null text throws, which ConfigLoader catches
	 * to skip tags it does not keep.
	 */
	public static ConfigKey fromValue(String value) {
		for (ConfigKey type: ConfigKey.values()) {
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Value "+value+" is not a proper ConfigUrlKey");
	}

	public String getValue() {
		return value;
	}

}
