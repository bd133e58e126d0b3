package com.alnolin.lms.ev3.retail.config.legoid;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of the user interface strings sourcing from the LEGOID feed
 */
public class Texts {
    public static final String JSON_NAME = "Texts";

    /**
     * Only setAdditionalProperties fills this; the JSON is not scanned for extra keys.
     */
    private Map<String, Object> mAdditionalProperties = new HashMap<String, Object>();
    private HeaderTexts mHeaderTexts;
    private LEGOIDConnectTexts mLEGOIDConnectTexts;

    /**
     * Both HeaderTexts and LEGOIDConnectTexts objects must be present; either missing throws and
     * fails the whole LEGO ID config.
     */
    public Texts(JSONObject jsonObject) throws JSONException {
        mHeaderTexts = new HeaderTexts(jsonObject.getJSONObject(HeaderTexts.JSON_NAME));
        mLEGOIDConnectTexts = new LEGOIDConnectTexts(jsonObject.getJSONObject(LEGOIDConnectTexts.JSON_NAME));
    }

    /**
     * @return The set of user interface text strings located in the LEGO User Header region.
     */
    public HeaderTexts getHeaderTexts() {
        return mHeaderTexts;
    }

    /**
     * @param HeaderTexts The set of user interface text strings located in the LEGO User Header region.
     */
    public void setHeaderTexts(final HeaderTexts HeaderTexts) {
        this.mHeaderTexts = HeaderTexts;
    }

    /**
     * @return The set of user interface text strings for the login and registration flow.
     */
    public LEGOIDConnectTexts getLEGOIDConnectTexts() {
        return mLEGOIDConnectTexts;
    }

    /**
     * @param LEGOIDConnectTexts The set of user interface text strings for the login and registration flow.
     */
    public void setLEGOIDConnectTexts(final LEGOIDConnectTexts LEGOIDConnectTexts) {
        this.mLEGOIDConnectTexts = LEGOIDConnectTexts;
    }

    /**
     * @return Any additional LEGOID Texts data not defined above.
     */
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy.
        return this.mAdditionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.mAdditionalProperties.put(name, value);
    }
}
