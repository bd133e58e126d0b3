/*
 * Picks the friends-service URL set that matches the global CoreSettings.ENVIRONMENT.
 */
package com.alnolin.android.api.friendship;

import com.alnolin.android.api.core.CoreEnvironment;
import com.alnolin.android.api.core.CoreSettings;

public class FriendshipSettingsProvider {

    public static IFriendshipEnvironmentSettings getEnvironmentSettings() {
    	// A new object is built on every call, and any value other than DEV, QA or LIVE falls back
    	// to DEV.
    	return CoreSettings.ENVIRONMENT == CoreEnvironment.DEV ? new FriendshipEnvironmentSettingsDEV() :
    		CoreSettings.ENVIRONMENT == CoreEnvironment.QA ? new FriendshipEnvironmentSettingsQA() :
    			CoreSettings.ENVIRONMENT == CoreEnvironment.LIVE ? new FriendshipEnvironmentSettingsLIVE() :
    				new FriendshipEnvironmentSettingsDEV();	
    }
}
