package com.alnolin.lms.ev3.retail.config.legoid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of all the cookies that can be returned from the LEGOID feed.
 */
public class Cookies {
    public static final String JSON_NAME = "Cookies";

    private String mLID1CookieName;
    private String mSessionIdentityCookieName;
    private String mSessionVersionCookieName;

    /**
     * All three names are required; a missing key throws JSONException, so Config keeps no LEGO ID
     * config at all.
     */
    public Cookies(JSONObject jsonObject) throws JSONException {
        mLID1CookieName = jsonObject.getString("LID1CookieName");
        mSessionIdentityCookieName = jsonObject.getString("SessionIdentityCookieName");
        mSessionVersionCookieName = jsonObject.getString("SessionVersionCookieName");
    }

    /**
     * @return The name of the LID1 cookie.
     */
    public String getLID1CookieName() {
        return mLID1CookieName;
    }

    /**
     * @param LID1CookieName The name of the LID1 cookie.
     */
    public void setLID1CookieName(final String LID1CookieName) {
        mLID1CookieName = LID1CookieName;
    }

    /**
     * @return The name of the Session Identity cookie.
     */
    public String getSessionIdentityCookieName() {
        return mSessionIdentityCookieName;
    }

    /**
     * @param SessionIdentityCookieName The name of the Session Identity cookie.
     */
    public void setSessionIdentityCookieName(final String SessionIdentityCookieName) {
        mSessionIdentityCookieName = SessionIdentityCookieName;
    }

    /**
     * @return The name of the Session Version cookie.
     */
    public String getSessionVersionCookieName() {
        return mSessionVersionCookieName;
    }

    /**
     * @param SessionVersionCookieName The name of the Session Version cookie.
     */
    public void setSessionVersionCookieName(final String SessionVersionCookieName) {
        mSessionVersionCookieName = SessionVersionCookieName;
    }

    /**
     * Always three entries, in LID1, session identity, session version order; a setter set to null
     * leaves a null entry here.
     */
    public List<String> asArrayList() {
        final List<String> cookieKeys = new ArrayList<String>();
        cookieKeys.add(getLID1CookieName());
        cookieKeys.add(getSessionIdentityCookieName());
        cookieKeys.add(getSessionVersionCookieName());
        return cookieKeys;
    }
}
