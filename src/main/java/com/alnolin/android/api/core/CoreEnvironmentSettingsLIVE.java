package com.alnolin.android.api.core;

/**
 * LIVE Core Environment Settings
 * 
 *
 */
public class CoreEnvironmentSettingsLIVE implements ICoreEnvironmentSettings {

	/**
	 * @return the LIVE domain url
	 */
	public String LEGO_DOMAIN_URL() { return "http://shop.example"; }
	
}
