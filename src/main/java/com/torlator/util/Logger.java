/*
 * Static logging front end whose six methods forward tag, message and any throwable to
 * android.util.Log at verbose, debug, info, warn or error level, and discard Log's int result.
 */
package com.torlator.util;

import android.util.Log;

/**
 * Logging front end for the library; each level writes through to {@link Log}.
 */
public class Logger {

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
