/*
 * Selects which backend domain CoreSettingsProvider resolves; the default is set in CoreSettings.
 */
package com.alnolin.android.api.core;

/**
 * provide the environments
 *
 */
public enum CoreEnvironment {
	
	DEV,
	QA,
	LIVE

}
