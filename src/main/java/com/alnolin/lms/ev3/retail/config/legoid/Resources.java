package com.alnolin.lms.ev3.retail.config.legoid;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of the resource URLs sourcing from the LEGOID feed
 */
public class Resources {
    public static final String JSON_NAME = "Resources";

    /**
     * Never filled from the JSON; only setAdditionalProperties adds to it.
     */
    private Map<String, Object> mAdditionalProperties = new HashMap<String, Object>();
    private String mModalLoginUrl;
    private String mMobileLoginUrl;
    private String mLoginUrl;
    private String mEditProfileUrl;
    private String mModalRegistrationUrl;
    private String mMobileRegistrationUrl;
    private String mRegistrationUrl;
    private String mLogoutUrl;
    private String mLegoIdAPIScript;
    private String mLegoIdStyleSheet;
    /**
     * Not read by the constructor, so it stays null unless setCurrentUserEndpoint is called.
     */
    private String mCurrentUserEndpoint;

    /**
     * The ten URLs read here are all required, and a missing one throws JSONException.
     */
    public Resources(JSONObject jsonObject) throws JSONException {
        mModalLoginUrl = jsonObject.getString("ModalLoginUrl");
        mMobileLoginUrl = jsonObject.getString("MobileLoginUrl");
        mLoginUrl = jsonObject.getString("LoginUrl");
        mEditProfileUrl = jsonObject.getString("EditProfileUrl");
        mModalRegistrationUrl = jsonObject.getString("ModalRegistrationUrl");
        mMobileRegistrationUrl = jsonObject.getString("MobileRegistrationUrl");
        mRegistrationUrl = jsonObject.getString("RegistrationUrl");
        mLogoutUrl = jsonObject.getString("LogoutUrl");
        mLegoIdAPIScript = jsonObject.getString("LegoIdAPIScript");
        mLegoIdStyleSheet = jsonObject.getString("LegoIdStyleSheet");
    }

    /**
     * @return The URL for the Login page.
     */
    public String getModalLoginUrl() {
        return mModalLoginUrl;
    }

    /**
     * @param ModalLoginUrl The URL for the Login page.
     */
    public void setModalLoginUrl(final String ModalLoginUrl) {
        mModalLoginUrl = ModalLoginUrl;
    }

    /**
     * @return The mobile login url.
     */
    public String getMobileLoginUrl() {
        return mMobileLoginUrl;
    }

    /**
     * @param MobileLoginUrl The mobile login url.
     */
    public void setMobileLoginUrl(final String MobileLoginUrl) {
        mMobileLoginUrl = MobileLoginUrl;
    }

    /**
     * @return The login url.
     */
    public String getLoginUrl() {
        return mLoginUrl;
    }

    /**
     * @param LoginUrl The login url.
     */
    public void setLoginUrl(final String LoginUrl) {
        mLoginUrl = LoginUrl;
    }

    /**
     * @return The "Edit Profile" link URL in the header when logged in.
     */
    public String getEditProfileUrl() {
        return mEditProfileUrl;
    }

    /**
     * @param EditProfileUrl The "Edit Profile" link URL in the header when logged in.
     */
    public void setEditProfileUrl(final String EditProfileUrl) {
        mEditProfileUrl = EditProfileUrl;
    }

    /**
     * @return The URL for the modal registration window.
     */
    public String getModalRegistrationUrl() {
        return mModalRegistrationUrl;
    }

    /**
     * @param ModalRegistrationUrl The URL for the modal registration window.
     */
    public void setModalRegistrationUrl(final String ModalRegistrationUrl) {
        mModalRegistrationUrl = ModalRegistrationUrl;
    }

    /**
     * @return The mobile registration url.
     */
    public String getMobileRegistrationUrl() {
        return mMobileRegistrationUrl;
    }

    /**
     * @param MobileRegistrationUrl The mobile registration url.
     */
    public void setMobileRegistrationUrl(final String MobileRegistrationUrl) {
        mMobileRegistrationUrl = MobileRegistrationUrl;
    }

    /**
     * @return The registration url.
     */
    public String getRegistrationUrl() {
        return mRegistrationUrl;
    }

    /**
     * @param RegistrationUrl The registration url.
     */
    public void setRegistrationUrl(final String RegistrationUrl) {
        mRegistrationUrl = RegistrationUrl;
    }

    /**
     * @return The "Logout" link URL in the header when logged in.
     */
    public String getLogoutUrl() {
        return mLogoutUrl;
    }

    /**
     * @param LogoutUrl The "Logout" link URL in the header when logged in.
     */
    public void setLogoutUrl(final String LogoutUrl) {
        mLogoutUrl = LogoutUrl;
    }

    /**
     * @return The LEGO ID API script URL.
     */
    public String getLegoIdAPIScript() {
        return mLegoIdAPIScript;
    }

    /**
     * @param LegoIdAPIScript The LEGO ID API script URL.
     */
    public void setLegoIdAPIScript(final String LegoIdAPIScript) {
        mLegoIdAPIScript = LegoIdAPIScript;
    }

    /**
     * @return The LEGO ID style sheet URL
     */
    public String getLegoIdStyleSheet() {
        return mLegoIdStyleSheet;
    }

    /**
     * @param LegoIdStyleSheet The LEGO ID style sheet URL
     */
    public void setLegoIdStyleSheet(final String LegoIdStyleSheet) {
        mLegoIdStyleSheet = LegoIdStyleSheet;
    }

    /**
     * @return The Current User Endpoint URL
     */
    public String getCurrentUserEndpoint() {
        // Null unless set through the setter, since the JSON key is not read.
        return mCurrentUserEndpoint;
    }

    /**
     * @param CurrentUserEndpoint The Current User Endpoint URL
     */
    public void setCurrentUserEndpoint(final String CurrentUserEndpoint) {
        mCurrentUserEndpoint = CurrentUserEndpoint;
    }

    /**
     * @return Any additional Resources data not defined above.
     */
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so callers can change it.
        return this.mAdditionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.mAdditionalProperties.put(name, value);
    }

}
