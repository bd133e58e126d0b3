package com.alnolin.lms.ev3.retail.config;

import android.content.Context;
import android.util.Log;

import com.torlator.http.BRHttpResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Downloads an XML config and keeps the text of every element whose tag matches a ConfigKey; as a
 * Config it also keeps the ConfigUrlKey URLs and the LEGO ID config that the same XML names.
 */
public class ConfigLoader extends Config {

	private static final String TAG = ConfigLoader.class.getSimpleName();

	private ConfigListener listener;
	private final HashMap<ConfigKey, String> values = new HashMap<ConfigKey, String>();

	public ConfigLoader() {

	}

	public ConfigLoader(Context context, String url, final ConfigListener listener) {
		// Config reports the end of the whole load, after the LEGO ID config, to this listener.
		super(context, url, new ConfigLoadedListener() {
			@Override
			public void onConfigLoaded(Config config) {
				listener.onConfigLoaded((ConfigLoader) config);
			}

			@Override
			public void onConfigError(Config config, String error) {
				listener.onConfigFailed((ConfigLoader) config, error);
			}
		});
		this.listener = listener;
	}

	/**
	 * Compares dotted versions part by part and returns -1, 0 or 1. For example, "1.2.3" vs "1.10"
	 * gives -1 because 2 < 10. When one version is a prefix of the other, the longer one is
	 * greater: "1.2" vs "1.2.0" gives -1. A part that is not numeric throws NumberFormatException.
	 */
	public static int compareVersions(String version1, String version2) {
		String[] v1 = version1.split("\\.");
		String[] v2 = version2.split("\\.");
		int i = 0;
		while (i < v1.length && i < v2.length && v1[i].equals(v2[i])) {
			i++;
		}

		if (i < v1.length && i < v2.length) {
			return Integer.signum(Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i])));
		} else {
			return Integer.signum(v1.length - v2.length);
		}
	}

	private boolean parseConfig(boolean success, BRHttpResponse response) {
		boolean result = false;
		if (success && response.isHttpStatusOk()) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        XmlPullParser xpp = factory.newPullParser();

		        xpp.setInput(new StringReader(response.getResponseData()));
		        int eventType = xpp.getEventType();
		        
		        // Every start tag is tried as a key; unknown tags are logged and skipped. A
		        // repeated tag overwrites the earlier value.
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		             if(eventType == XmlPullParser.START_TAG) {
		            	 Log.v(TAG, "Start tag "+xpp.getName());
		            	 String start = xpp.getName();
		            	 try {
			            	 ConfigKey key = ConfigKey.fromValue(start);
			            	 // Reads the element's first child event as its value. If the element
			            	 // is empty, getText returns the END_TAG's text, which is null.
			            	 xpp.next();
			            	 values.put(key, xpp.getText());

		            	 } catch (IllegalArgumentException iae) {
		            		 Log.w(TAG, "Not capturing config value for: "+start);
		            	 }
		             } 
		             eventType = xpp.next();
		        }

				// Values parsed before an exception stay in the map even though failure is
				// reported.
				result = true;
			} catch (XmlPullParserException e) {
				Log.e(TAG, e.getMessage(), e);
				if (listener != null) {
					listener.onConfigFailed(this, "Failed to parse config: "+e.getMessage());
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				if (listener != null) {
					listener.onConfigFailed(this, "Failed to parse config: "+e.getMessage());
				}
			}
		} else {
			Log.w(TAG, response.toString());
			if (listener != null) {
				listener.onConfigFailed(this, "Failed to download with status code: "+response.getHttpStatus());
			}
		}
		return result;
	}

	public String getConfigValue(ConfigKey key) {
		return values.get(key);
	}

	@Override
	public void onHttpClientResult(int id, boolean success, BRHttpResponse response) {
		// The main config's ConfigKey values are read first; a failure is reported here. Config then
		// reads the URLs, loads the LEGO ID config and says loaded.
		if (id != REQUEST_ID_MAIN_CONFIG || parseConfig(success, response)) {
			super.onHttpClientResult(id, success, response);
		}
	}

}
