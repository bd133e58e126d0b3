package com.alnolin.lms.ev3.retail.user;

import android.util.Log;

import com.alnolin.lms.ev3.retail.config.legoid.Cookies;
import com.alnolin.lms.ev3.retail.user.CookieUtil.Cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Implemented class to be triggered when we want to login to LEGO ID
 * </p>
 */
public enum LegoUserAuth {
	INSTANCE;

	private static final String TAG = LegoUserAuth.class.getSimpleName();

	private List<Cookie> mCookies = new ArrayList<Cookie>();
	private Cookies mIdentifierCookies;

	public static LegoUserAuth getInstance() {
		return INSTANCE;
	}

	/**
	 * <p>
	 * This needs to be called once, early on when the app is starting. Until
	 * this is called, I don't know what cookies need to be persisted.
	 * </p>
	 */
	public void setIdentifierCookies(Cookies identifier) {
		mIdentifierCookies = identifier;
	}

	/**
	 * <p>
	 * Once something goes back to the webclient, initiate cookie processing to
	 * be used by OC and anything else with this.
	 * </p>
	 */
	public void processCookies(String cookieHeader) {

		// Without the configured cookie names nothing can be matched, so the header is ignored
		// rather than parsed.
		if (mIdentifierCookies == null) {
			Log.w("LegoUserAuth", "No session cookie keys set!");
			return;
		}

		List<Cookie> cookies = CookieUtil.parseCookieString(cookieHeader);

		// A new cookie replaces any earlier captured entries with the same name.
		for (Cookie cookie : cookies) {
			removeCookie(cookie.getKey());
		}
		for (Cookie cookie : cookies) {
			String name = cookie.getKey();
			
			Log.v(TAG, "Checking cookie name: " + name);			
			Log.v(TAG, "... for cookie name: " + mIdentifierCookies.getLID1CookieName());
			// The three name checks are independent; if two configured names are equal, one cookie
			// is added twice.
			if (name.equals(mIdentifierCookies.getLID1CookieName())) {
                Log.v(TAG, "getLID1CookieName found!");
				mCookies.add(cookie);
			}
			
			Log.v(TAG, "... for cookie name: " + mIdentifierCookies.getSessionIdentityCookieName());
			if (name.equals(mIdentifierCookies.getSessionIdentityCookieName())) {
                Log.v(TAG, "getSessionIdentityCookieName found!");
				mCookies.add(cookie);
			}
			
			Log.v(TAG, "... for cookie name: " + mIdentifierCookies.getSessionVersionCookieName());
			if (name.equals(mIdentifierCookies.getSessionVersionCookieName())) {
                Log.v(TAG, "getSessionVersionCookieName found!");
				mCookies.add(cookie);
			}
		}

	}

	public String getIdentifierCookiesAsString() {
		StringBuilder sb = new StringBuilder();

		for (Cookie cookie : mCookies) {
			sb.append(String.format(Locale.US, "%s=%s; ", cookie.getKey(),
					cookie.getValue()));
		}

		Log.v(TAG, "Cookie count: " + mCookies.size());

		// Drops the trailing "; " separator, e.g. "a=1; b=2; " becomes "a=1; b=2"; with no cookies
		// the result is an empty string.
		return sb.length() > 2 ? sb.substring(0, sb.length() - 2) : "";
	}

	/**
	 * Logged in means a cookie whose name equals the session identity name has been captured; the
	 * LID1 and version cookies alone do not count.
	 */
	public boolean isLoggedIn() {
		if (mIdentifierCookies == null) {
			return false;
		}

		String sessionIdentityName = mIdentifierCookies.getSessionIdentityCookieName();
		for (Cookie cookie : mCookies) {
			if (cookie.getKey().equals(sessionIdentityName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the captured cookies are cleared; the configured names stay, so later processing still
	 * works.
	 */
	public void logout() {
		mCookies.clear();
	}

	private void removeCookie(String name) {
		for (Iterator<Cookie> it = mCookies.iterator(); it.hasNext();) {
			if (it.next().getKey().equals(name)) {
				it.remove();
			}
		}
	}

}
