package com.alnolin.lms.ev3.retail.config.legoid;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LEGO ID resources and user interface strings.
 */
public class LegoIdConfig {
    private Resources mResources;
    private Texts mTexts;
    private Cookies mCookies;
    /**
     * Not read from the JSON; only setAdditionalProperties adds to it.
     */
    private Map<String, Object> mAdditionalProperties = new HashMap<String, Object>();

    /**
     * Needs the Resources, Texts and Cookies objects all present; any missing one or malformed
     * JSON throws and no partial object is kept.
     */
    public LegoIdConfig(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        mResources = new Resources(jsonObject.getJSONObject(Resources.JSON_NAME));
        mTexts = new Texts(jsonObject.getJSONObject(Texts.JSON_NAME));
        mCookies = new Cookies(jsonObject.getJSONObject(Cookies.JSON_NAME));
    }

    /**
     * @return The set of LEGOID resources.
     */
    public Resources getResources() {
        return mResources;
    }

    /**
     * @param Resources The set of LEGOID resources.
     */
    public void setResources(final Resources Resources) {
        this.mResources = Resources;
    }

    /**
     * @return The set of user interface text strings.
     */
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * @param Texts The set of user interface strings
     */
    public void setTexts(final Texts Texts) {
        this.mTexts = Texts;
    }

    /**
     * @return The set of cookie names.
     */
    public Cookies getCookies() {
        return mCookies;
    }

    /**
     * @param Cookies The set of cookie names.
     */
    public void setCookies(final Cookies Cookies) {
        this.mCookies = Cookies;
    }

    /**
     * @return Any additional LEGOID config data not defined above.
     */
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy.
        return this.mAdditionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.mAdditionalProperties.put(name, value);
    }

}
