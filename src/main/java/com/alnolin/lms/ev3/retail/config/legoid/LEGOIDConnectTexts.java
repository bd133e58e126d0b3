package com.alnolin.lms.ev3.retail.config.legoid;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of the user interface strings sourcing from the LEGOID feed
 */
public class LEGOIDConnectTexts {
    public static final String JSON_NAME = "LEGOIDConnectTexts";

    /**
     * Filled only through setAdditionalProperties; the constructor ignores unknown JSON keys.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private String mLoginText;
    private String mRegistrationText;
    private String mEditProfileText;
    private String mLogoutText;

    /**
     * Same required keys as HeaderTexts except SignedInText; a missing one fails the whole LEGO ID
     * config.
     */
    public LEGOIDConnectTexts(JSONObject jsonObject) throws JSONException {
        mLoginText = jsonObject.getString("LoginText");
        mRegistrationText = jsonObject.getString("RegistrationText");
        mEditProfileText = jsonObject.getString("EditProfileText");
        mLogoutText = jsonObject.getString("LogoutText");
    }

    /**
     * @return The login link text to display in the upper right corner.
     */
    public String getLoginText() {
        return mLoginText;
    }

    /**
     * @param LoginText The login link text to display in the upper right corner.
     */
    public void setLoginText(final String LoginText) {
        mLoginText = LoginText;
    }

    /**
     * @return The registration link text to display in the upper right corner.
     */
    public String getRegistrationText() {
        return mRegistrationText;
    }

    /**
     * @param RegistrationText The registration link text to display in the upper right corner.
     */
    public void setRegistrationText(final String RegistrationText) {
        mRegistrationText = RegistrationText;
    }

    /**
     * @return The "Edit Profile" link text in the header.
     */
    public String getEditProfileText() {
        return mEditProfileText;
    }

    /**
     * @param EditProfileText The "Edit Profile" link text in the header.
     */
    public void setEditProfileText(final String EditProfileText) {
        mEditProfileText = EditProfileText;
    }

    /**
     * @return The "Logout" link text in the header.
     */
    public String getLogoutText() {
        return mLogoutText;
    }

    /**
     * @param LogoutText The "Logout" link text in the header.
     */
    public void setLogoutText(final String LogoutText) {
        mLogoutText = LogoutText;
    }

    /**
     * @return Any additional LEGO ID Connect Texts data not defined above.
     */
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy.
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
