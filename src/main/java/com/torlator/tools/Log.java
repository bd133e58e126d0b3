/*
 * Static wrappers that pass each tag and message, and a throwable where one is given, straight to
 * android.util.Log at debug, info, warn or error level, and return its int result.
 */
package com.torlator.tools;

/**
 * Same calls as {@link android.util.Log}, so library code can log through one place.
 */
public class Log {

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		return android.util.Log.w(tag, msg);
	}

	public static int w(String tag, String msg, Throwable tr) {
		return android.util.Log.w(tag, msg, tr);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}
}
