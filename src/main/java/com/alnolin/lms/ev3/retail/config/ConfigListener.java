/*
 * Receives the result of a config load: loaded, or failed with a message.
 */
package com.alnolin.lms.ev3.retail.config;

public interface ConfigListener {

	public void onConfigLoaded(ConfigLoader configLoader);

	public void onConfigFailed(ConfigLoader configLoader, String message);

}
