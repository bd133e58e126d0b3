package com.alnolin.android.api.core;

/**
 * QA Core Environment Settings
 * 
 *
 */
public class CoreEnvironmentSettingsQA implements ICoreEnvironmentSettings {

	/**
	 * @return the QA domain url
	 */
	public String LEGO_DOMAIN_URL() { return "http://webqa.shop.example"; }
	
}
