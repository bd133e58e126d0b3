/*
 * Downloads an XML feed of named URLs and then, when the feed names one, a second JSON feed of
 * LEGO ID settings, reporting the outcome through ConfigLoadedListener. The three-argument
 * constructor must be used before load(), since it supplies the context, feed URL and listener
 * that the requests and callbacks use. Responses come back to onHttpClientResult and are routed by
 * request id. The main feed is parsed into mConfigData, which getUrl reads. A LEGO ID URL found
 * there triggers the second request, whose parsed result is stored in mLegoIdConfig and whose
 * cookie names are passed to LegoUserAuth.
 */
package com.alnolin.lms.ev3.retail.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torlator.http.BRHttpProgress;
import com.torlator.http.BRHttpResponse;
import com.torlator.http.HttpClientService;
import com.alnolin.lms.ev3.retail.config.legoid.LegoIdConfig;
import com.alnolin.lms.ev3.retail.user.LegoUserAuth;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config implements HttpClientService.HttpClientListener {

    public interface ConfigLoadedListener {
        void onConfigLoaded(Config config);
        void onConfigError(Config config, String error);
    }

    private static final String TAG = Config.class.getSimpleName();

    protected static final int REQUEST_ID_MAIN_CONFIG = 100;
    private static final int REQUEST_ID_LEGO_ID_CONFIG = 101;

    private static final long CACHE_TIME = 0;

    /**
     * Holds only tags whose names match a ConfigUrlKey value, and a repeated tag overwrites the
     * earlier value.
     */
    private final HashMap<ConfigUrlKey, String> mConfigData = new HashMap<ConfigUrlKey, String>();

    private Context mContext;
    private ConfigLoadedListener mListener;

    private String mFeedUrl;

    private LegoIdConfig mLegoIdConfig;

    public Config() { }

    public Config(final Context context, final String feedUrl, final ConfigLoadedListener listener) {
        super();

        mContext = context;
        mFeedUrl = feedUrl;
        mListener = listener;
    }

    public LegoIdConfig getLegoIdConfig() {
        return mLegoIdConfig;
    }

    /**
     * Starts the main request only; its result arrives in onHttpClientResult under
     * REQUEST_ID_MAIN_CONFIG.
     */
    public void load() {
        HttpClientService.performHttpRequest(mContext, this, mFeedUrl,
                REQUEST_ID_MAIN_CONFIG, CACHE_TIME);
    }

    /**
     * Called when a request has completed and the result is
     * available.
     *
     * @param requestId The id of the request.
     * @param success Whether or not the request succeeded.
     * @param response The result of the request.
     */
    @Override
    public void onHttpClientResult(final int requestId, final boolean success,
            final BRHttpResponse response) {
        switch (requestId) {
            case REQUEST_ID_MAIN_CONFIG:
                Log.v(TAG, "onHttpClientResult: REQUEST_ID_MAIN_CONFIG");

                // processMainConfig has already called onConfigError on failure, so a false result
                // needs no further handling here.
                final boolean processSuccess = processMainConfig(success, response);

                if (processSuccess) {
                    String legoIdConfigUrl = getUrl(ConfigUrlKey.LEGO_ID_CONFIG);
                    if (!TextUtils.isEmpty(legoIdConfigUrl)) {
                        // Locale.US gives "en_US", which becomes "en-US", so a URL such as
                        // ".../[locale]/id" becomes ".../en-US/id" whatever the device locale is.
                        String locale = Locale.US.toString().replace("_", "-");
                        legoIdConfigUrl = legoIdConfigUrl.replace("[locale]", locale);
                        HttpClientService.performHttpRequest(mContext, this, legoIdConfigUrl,
                            REQUEST_ID_LEGO_ID_CONFIG, CACHE_TIME);
                    } else {
                        // With no LEGO ID URL, loading ends here and getLegoIdConfig keeps
                        // returning its previous value, null on a first load.
                        if (mListener != null) {
                            mListener.onConfigLoaded(this);
                        }
                    }
                }
                break;
            case REQUEST_ID_LEGO_ID_CONFIG:
                Log.v(TAG, "onHttpClientResult: REQUEST_ID_LEGO_ID_CONFIG");
                // On a failed request or bad JSON, mLegoIdConfig is not replaced and no cookies
                // are set.
                if (success && response.isHttpStatusOk()) {
                    try {
                        mLegoIdConfig = new LegoIdConfig(response.getResponseData());
                        LegoUserAuth.getInstance().setIdentifierCookies(mLegoIdConfig.getCookies());
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                // onConfigLoaded fires whether or not the LEGO ID step succeeded, so callers must
                // allow for a missing LEGO ID config.
                if (mListener != null) {
                    mListener.onConfigLoaded(this);
                }
                break;
        }
    }

    /**
     * Called as the request progresses.
     *
     * @param requestId The id of the request.
     * @param progress Contains useful information for displaying a progress
     *            notice.
     */
    @Override
    public void onHttpClientProgress(final int requestId, final BRHttpProgress progress) {
        // Leave blank
    }

    /**
     * Returns null for a key whose tag was absent from the feed, or before the feed has been
     * parsed.
     */
    public String getUrl(final ConfigUrlKey key) {
        return mConfigData.get(key);
    }

    private boolean processMainConfig(final boolean success, final BRHttpResponse response) {
        Log.v(TAG, "processMainConfig: success = " + success + ", " + response.getHttpStatus());
        // Starts true and is set false by each failure branch below.
        boolean processSuccess = true;
        try {
            if (success && response.isHttpStatusOk()) {
                final XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
                xmlFactory.setNamespaceAware(true);
                final XmlPullParser xpp = xmlFactory.newPullParser();
                xpp.setInput(new StringReader(response.getResponseData()));
                int eventType = xpp.getEventType();
                // Walks every parser event, but only start tags are looked at; fromValue throws
                // for unknown names, and the catch skips them.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        Log.v(TAG, "Start tag " + xpp.getName());
                        final String name = xpp.getName();
                        try {
                            final ConfigUrlKey configUrlKey = ConfigUrlKey.fromValue(name);
                            // Moves onto the event after the start tag and stores its text as the
                            // value, so the value must be the element's direct text content.
                            xpp.next();
                            mConfigData.put(configUrlKey,xpp.getText());
                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, "Not capturing config value for: " + name);
                        }
                    }
                    eventType = xpp.next();
                }
            } else {
                // A failed request or a status that is not OK is reported with its status code and
                // yields false without touching mConfigData.
                Log.w(TAG, response.toString(), new Throwable());

                if (mListener != null) {
                    mListener.onConfigError(this, "Failed to download with status code: " + response.getHttpStatus());
                }

                processSuccess = false;
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.getMessage(), e);

            if (mListener != null) {
                mListener.onConfigError(this, "Failed to parse config: " + e.getMessage());
            }

            processSuccess = false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);

            if (mListener != null) {
                mListener.onConfigError(this, "Failed to parse config: " + e.getMessage());
            }

            processSuccess = false;
        }
        return processSuccess;
    }

}
