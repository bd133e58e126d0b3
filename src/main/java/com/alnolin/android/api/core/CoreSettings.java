/*
 * Mutable static defaults that both HTTP handlers read when a request runs, so a change applies to
 * requests started afterwards.
 */
package com.alnolin.android.api.core;

/**
 * global Core Settings
 *
 */
public class CoreSettings { 

	
	//global for time out and network-settings
	public static int TIME_OUT_CONNECTION = 60000; //in milliseconds	
	public static int TIME_OUT_SOCKET = 60000; //in milliseconds
	public static CoreEnvironment ENVIRONMENT = CoreEnvironment.DEV;
	public static ContentType CONTENTTYPE = ContentType.JSON;
	
}
