package com.alnolin.android.api.core;

/**
 * DEV Core Environment Settings
 * 
 *
 */
public class CoreEnvironmentSettingsDEV implements ICoreEnvironmentSettings {

	/**
	 * @return the DEV domain url
	 */
	public String LEGO_DOMAIN_URL() { return "http://dev.corp.shop.example"; }
		
}
