/*
 * Holds a single constant, JSON, the only response format listed here.
 */
package com.alnolin.android.api.core;

/**
 * provide the response formats
 *
 */
public enum ContentType {
	
	JSON

}
