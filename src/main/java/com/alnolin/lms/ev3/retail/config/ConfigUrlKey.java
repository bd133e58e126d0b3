package com.alnolin.lms.ev3.retail.config;

/**
 * Keys of the main XML config; each value is the exact, case-sensitive tag name read from the
 * feed.
 */
public enum ConfigUrlKey {
    LEGO_ID_CONFIG("LEGOIDConfiguration"),
    ABOUT_BOTTLE_ROCKET("AboutBottleRocket"),
    LEGO_MINDSTORMS("AboutLegoMindstorms"),
    PROJECT_SUBMIT("ProjectlogSubmit"),
    COOKIE_POLICY("PrivacyCookiePolicy"),
    CONNECTION_SUPPORT("ConnectSupportAndroid"),
    PRODUCT_SUPPORT("ProductSupport"),
    PRIVACY_POLICY("PrivacyPolicy");

    private String mValue;

    ConfigUrlKey(final String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Get the {@link ConfigUrlKey} from the received value.
     *
     * @param value The value read from the XML config.
     * @return The corresponding {@link ConfigUrlKey}.
     * @throws IllegalArgumentException if the param is an invalid value.
     */
    public static ConfigUrlKey fromValue(final String value) {
        // A linear scan of eight values; a null value matches nothing and throws.
        for(final ConfigUrlKey configUrlKey : ConfigUrlKey.values()) {
            if(configUrlKey.getValue().equals(value)) {
                return configUrlKey;
            }
        }
        // Config relies on this exception to skip unknown tags.
        throw new IllegalArgumentException("Value " + value + " is not a proper ConfigUrlKey");
    }
}
