/*
 * Picks the settings class that matches CoreSettings.ENVIRONMENT and builds a new instance on
 * every call.
 */
package com.alnolin.android.api.legoid;

import com.alnolin.android.api.core.CoreEnvironment;
import com.alnolin.android.api.core.CoreSettings;

public class LegoIdSettingsProvider {
	
	/**
	 * Returns the environment settings
	 */
	public static IEnvironmentSettings getEnvironmentSettings(){
		
		// Any value other than DEV, QA or LIVE, including null, falls back to the DEV settings.
		return (CoreSettings.ENVIRONMENT == CoreEnvironment.DEV ? new EnvironmentSettingsDEV() : 
				CoreSettings.ENVIRONMENT == CoreEnvironment.QA ? new EnvironmentSettingsQA() :
				CoreSettings.ENVIRONMENT == CoreEnvironment.LIVE ? new EnvironmentSettingsLIVE() : new EnvironmentSettingsDEV());
	}
}
