/*
 * Supplies the domain whose cookies the HTTP handlers attach to each request.
 */
package com.alnolin.android.api.core;

/**
 * 
 * @classdescription Core Environment Settings Inteface class
 * 
 *
 */
public interface ICoreEnvironmentSettings {
	
	String LEGO_DOMAIN_URL(); 
	
}
