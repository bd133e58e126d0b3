package com.alnolin.lms.ev3.retail.config.legoid;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of the user interface strings sourcing from the LEGOID feed
 */
public class HeaderTexts {
    public static final String JSON_NAME = "HeaderTexts";

    /**
     * Never filled from the JSON here; only setAdditionalProperties adds to it.
     */
    private Map<String, Object> mAdditionalProperties = new HashMap<String, Object>();
    private String mLoginText;
    private String mRegistrationText;
    private String mEditProfileText;
    private String mLogoutText;
    private String mSignedInText;

    /**
     * Every text is required; a missing key makes the whole LEGO ID config fail.
     */
    public HeaderTexts(JSONObject jsonObject) throws JSONException {
        mLoginText = jsonObject.getString("LoginText");
        mRegistrationText = jsonObject.getString("RegistrationText");
        mEditProfileText = jsonObject.getString("EditProfileText");
        mLogoutText = jsonObject.getString("LogoutText");
        mSignedInText = jsonObject.getString("SignedInText");
    }

    /**
     * @return The login text to display in the header.
     */
    public String getLoginText() {
        return mLoginText;
    }

    /**
     * @param LoginText The login text to display in the header.
     */
    public void setLoginText(final String LoginText) {
        mLoginText = LoginText;
    }

    /**
     * @return The registration link text to display in the header.
     */
    public String getRegistrationText() {
        return mRegistrationText;
    }

    /**
     * @param RegistrationText The registration link text to display in the header.
     */
    public void setRegistrationText(final String RegistrationText) {
        mRegistrationText = RegistrationText;
    }

    /**
     * @return The "Edit Profile" link text when currently logged in.
     */
    public String getEditProfileText() {
        return mEditProfileText;
    }

    /**
     * @param EditProfileText The "Edit Profile" link text when currently logged in.
     */
    public void setEditProfileText(final String EditProfileText) {
        mEditProfileText = EditProfileText;
    }

    /**
     * @return The "Logout" link text when currently logged in.
     */
    public String getLogoutText() {
        return mLogoutText;
    }

    /**
     * @param LogoutText The "Logout" link text when currently logged in.
     */
    public void setLogoutText(final String LogoutText) {
        mLogoutText = LogoutText;
    }

    /**
     * @return The "Signed In as" text when currently logged in.
     */
    public String getSignedInText() {
        return mSignedInText;
    }

    /**
     * @param SignedInText The "Signed In as" text when currently logged in.
     */
    public void setSignedInText(final String SignedInText) {
        mSignedInText = SignedInText;
    }

    /**
     * @return Any additional HeaderTexts data not defined above.
     */
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes made by the caller are kept.
        return this.mAdditionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.mAdditionalProperties.put(name, value);
    }
}
