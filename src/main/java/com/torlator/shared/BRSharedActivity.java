/*
 * Main demo screen: it shows the main layout, makes sure a stored ExampleWebConfiguration exists
 * through WebConfigurationManager, and has three click handlers that each open a test activity. On
 * first run a default configuration is built from a JSON literal and stored. Each later launch
 * reads that stored configuration and logs its greeting.
 */
package com.torlator.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.torlator.tools.WebConfigurationManager;

public class BRSharedActivity extends Activity {
	private static final String TAG = BRSharedActivity.class.getSimpleName();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        setupWebConfigurationContent();
    }
    
	private void setupWebConfigurationContent() {
	    // Obtain our existing configuration content
	    ExampleWebConfiguration config = (ExampleWebConfiguration)WebConfigurationManager.getInstance()
	        .getConfiguration(BRSharedActivity.this, ExampleWebConfiguration.class);
	    // getConfiguration gives null when nothing is stored for this class, so only then is a
	    // greeting parsed from the literal and saved; later launches skip this block and reuse the
	    // saved value.
	    if(config == null) {
	        Log.v(TAG, "Generating new configuration");
	        // Generate new content
	        config = new ExampleWebConfiguration();
	        config.deserializeFromString("{ \"greeting\": \"Hello World\"}");
	        WebConfigurationManager.getInstance().setConfiguration(BRSharedActivity.this, config);
	    }
	    Log.v(TAG, "Configuration demo: " + config.getGreeting());
    }
    
    /**
     * Each handler is public, returns void and takes one View, the signature Android requires for
     * handlers named in a layout's onClick attribute.
     */
    public void onFeedDownloadClick(View v) {
        Intent i = new Intent(BRSharedActivity.this, TestFeedDownloadActivity.class);
        startActivity(i);
    }
    
    public void onBetVideoListClick(View v) {
        Intent i = new Intent(BRSharedActivity.this, TestBETVideoListActivity.class);
        startActivity(i);
    }

    public void onUploadServiceClick(View v) {
        Intent i = new Intent(BRSharedActivity.this, TestUploadServiceActivity.class);
        startActivity(i);
    }

}
