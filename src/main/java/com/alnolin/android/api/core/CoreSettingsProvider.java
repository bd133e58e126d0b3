/*
 * Maps the current CoreSettings.ENVIRONMENT to a new settings object on every call; a null
 * environment falls through to the DEV settings.
 */
package com.alnolin.android.api.core;

/**
 * Provide the global Core Settings
 *
 */
public class CoreSettingsProvider {

	public static ICoreEnvironmentSettings getEnvironmentSettings(){
		
		return (
				CoreSettings.ENVIRONMENT == CoreEnvironment.DEV 
				? new CoreEnvironmentSettingsDEV() : 
				CoreSettings.ENVIRONMENT == CoreEnvironment.QA 
				? new CoreEnvironmentSettingsQA() :
				CoreSettings.ENVIRONMENT == CoreEnvironment.LIVE 
				? new CoreEnvironmentSettingsLIVE() :
				new CoreEnvironmentSettingsDEV()
		);
	}
	
}
