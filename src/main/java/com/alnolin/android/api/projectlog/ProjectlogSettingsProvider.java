/*
 * Chooses the endpoint settings for the core environment each time it is called, returning a new
 * settings object.
 */
package com.alnolin.android.api.projectlog;

import com.alnolin.android.api.core.CoreEnvironment;
import com.alnolin.android.api.core.CoreSettings;

public class ProjectlogSettingsProvider
{


    public static IProjectlogEnvironmentSettings getEnvironmentSettings()
    {
        // A value other than DEV, QA or LIVE, including null, falls back to the DEV settings.
        return CoreSettings.ENVIRONMENT == CoreEnvironment.DEV ? new ProjectlogEnvironmentSettingsDEV()
                : CoreSettings.ENVIRONMENT == CoreEnvironment.QA ? new ProjectlogEnvironmentSettingsQA()
                : CoreSettings.ENVIRONMENT == CoreEnvironment.LIVE ? new ProjectlogEnvironmentSettingsLIVE()
                : new ProjectlogEnvironmentSettingsDEV();
    }

}
