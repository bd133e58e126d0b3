package com.alnolin.lms.ev3.protocol;

/**
 * Generic logger interface.
 */
public interface Logger {
	/** Log informational message */
	public void info(String tag, String msg);
	/** Log error message */
	public void error(String tag, String msg);
}
