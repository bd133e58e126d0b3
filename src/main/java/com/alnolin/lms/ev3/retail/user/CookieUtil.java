/*
 * Turns a cookie header string into ordered name/value pairs, each held in the immutable nested
 * Cookie class.
 */
package com.alnolin.lms.ev3.retail.user;

import java.util.ArrayList;
import java.util.List;

/** Reads cookie strings as CookieManager and Cookie headers give them: "a=b; c=d". */
public class CookieUtil {

	/** One name/value pair of a cookie string. */
	public static class Cookie {
		private final String mKey;
		private final String mValue;

		public Cookie(String key, String value) {
			mKey = key;
			mValue = value;
		}

		public String getKey() {
			return mKey;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Splits the string at ";" and each pair at its first "="; names and values are trimmed. A
	 * null string gives an empty list, a pair without "=" an empty value.
	 */
	public static List<Cookie> parseCookieString(String cookieString) {
		List<Cookie> cookies = new ArrayList<Cookie>();
		if (cookieString != null) {
			// "a=b; c; d=e=f" gives a=b, c with an empty value, and d with value e=f, since only
			// the first "=" splits a pair.
			for (String pair : cookieString.split(";")) {
				int equals = pair.indexOf('=');
				String key = (equals < 0 ? pair : pair.substring(0, equals)).trim();
				// Empty names, as from a trailing ";" or from " =x", are dropped.
				if (key.length() > 0) {
					cookies.add(new Cookie(key, equals < 0 ? "" : pair.substring(equals + 1).trim()));
				}
			}
		}
		return cookies;
	}
}
