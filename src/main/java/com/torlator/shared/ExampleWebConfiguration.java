package com.torlator.shared;

import android.util.Log;

import com.torlator.tools.WebConfigurationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Example Web Configuration
 * 
 * This is an example of an Android app configuration that can be retrieved from the web.
 */
public class ExampleWebConfiguration implements WebConfigurationManager.WebConfiguration {
    @SuppressWarnings("unused")
    private static final String TAG = ExampleWebConfiguration.class.getSimpleName();

    // Feed object names
    private static final String FEED_GREETING = "greeting";
    
    // Greeting string
    private String greeting;
    
    /**
     * Constructor
     */
    public ExampleWebConfiguration() {
        super();
        
        // Starts with a null greeting until deserializeFromString fills it in.
        setGreeting(null);
    }

    /**
     * Deserialize From String
     * 
     * @param feed JSON based string
     */
    @Override
    public boolean deserializeFromString(String feed) {
        // Returns true only when the feed is non-null, parses as JSON and has a "greeting" string,
        // and false otherwise.
        boolean result = false;
        
        try {
            // A null feed returns false without logging anything.
            if(feed != null) {

                JSONObject jFeed = new JSONObject(feed);
                
                // getString throws when the key is missing, so a partial feed leaves the previous
                // greeting untouched.
                setGreeting(jFeed.getString(FEED_GREETING));
                result = true;                
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse feed", e);
        }
        
        return result;
    }

    /**
     * Serialize To String
     * 
     * @return JSON based string
     */
    @Override
    public String serializeToString() {
        // Returns null when putting the value fails, so callers must handle a null result.
        JSONObject root = new JSONObject();
        String result = null;
        // Populate the JSON object with what we want to set
        try {
            // Set the parameters required in the configuration on the web
            root.put(FEED_GREETING, getGreeting());

            result = root.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize configuration");
        }
        return result;
    }

    /**
     * Get Greeting
     * 
     * @return greeting 
     */
    public String getGreeting() {
        return greeting;
    }

    /**
     * Set Greeting
     * 
     * @param greeting  e.g. "Hello World"
     */
    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

}
