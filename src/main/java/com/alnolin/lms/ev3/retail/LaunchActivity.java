/*
 * Splash screen that loads the remote configuration and decides whether the user may go on to
 * model selection. onResume starts the load when none has finished yet, and posts a 1.1 second
 * minimum delay. Whichever finishes second, the delay callback or the load callback, makes the
 * decision; they coordinate through the static configStatus and resumeDelayDone. A successful load
 * checks the kill switch and the minimum version. A failed load checks only the kill switch stored
 * by an earlier success. Passing shows a second layout for one second, then hands the config to
 * EV3Application and opens model selection.
 */
package com.alnolin.lms.ev3.retail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alnolin.lms.ev3.retail.config.ConfigKey;
import com.alnolin.lms.ev3.retail.config.ConfigListener;
import com.alnolin.lms.ev3.retail.config.ConfigLoader;
import com.alnolin.lms.ev3.retail.models.SelectModelActivity;
import com.alnolin.mindstorms.robotcommander.R;

public class LaunchActivity extends BaseActivity implements ConfigListener {

    private static final String TAG = LaunchActivity.class.getSimpleName();

    /**
     * Static, so the values outlive one instance. resumeDelayDone is reset on pause and
     * configStatus on destroy.
     */
    static boolean resumeDelayDone = false;
    static ConfigurationStatus configStatus = ConfigurationStatus.CONFIGURATION_STATUS_NOT_LOADED;

    /**
     * Kill switch state and dialog texts, read from preferences on resume and overwritten by a
     * successful load.
     */
    private boolean killSwitchOn = false;
    private String killSwitchText = "";
    private String dialogTitle = "";
    private ConfigLoader config;

    private AlertDialog dialog;

    @Override
    protected boolean shouldShowMenuButtons() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundRes(R.drawable.splash);
        setContentView(R.layout.activity_splash);
        config = new ConfigLoader(this, getString(R.string.config_url), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null config marks this instance as destroyed; the delayed runnable and both load
        // callbacks return early when they see it.
        config = null;
        configStatus = ConfigurationStatus.CONFIGURATION_STATUS_NOT_LOADED;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // After a pause, the decision waits for the next resume's delay. The dismissed dialog is
        // shown again then if the checks still fail.
        resumeDelayDone = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restore the stored kill switch values
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_name_robot_commander), Activity.MODE_PRIVATE);
        // Values stored by the last successful load; with no earlier load they default to off and
        // empty text.
        killSwitchOn = prefs.getBoolean(getString(R.string.preference_key_kill_switch), false);
        killSwitchText = prefs.getString(getString(R.string.preference_key_kill_switch_text), "");
        dialogTitle = prefs.getString(getString(R.string.preference_key_dialog_title_warning_text), "");
        // A load runs only while the status is NOT_LOADED. After an earlier success or failure, a
        // resume reuses that result instead of loading again.
        if (configStatus == ConfigurationStatus.CONFIGURATION_STATUS_NOT_LOADED) {
            // load config
            config.load();
        }

        // Minimum delay for splash
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A destroyed splash leaves the static flags to the next instance.
                if (config == null) {
                    return;
                }
                if (configStatus == ConfigurationStatus.CONFIGURATION_STATUS_LOADED_SUCCESS) {
                    if (canProceed()) {
                        showBottleRocket();
                    }
                } else if (configStatus == ConfigurationStatus.CONFIGURATION_STATUS_LOADED_ERROR) {
                    // A failed config load only checks the stored kill switch
                    if (checkKillSwitch()) {
                        showBottleRocket();
                    }
                }
                // Set after the check. If the status was still NOT_LOADED, nothing was decided
                // here, and the load callback decides when it arrives.
                resumeDelayDone=true;
            }
        }, 1100L);
    }

    @Override
    public void onConfigLoaded(ConfigLoader configManager) {
        // A load that answers after onDestroy is dropped, so the next instance loads again.
        if (config == null) {
            return;
        }
        configStatus = ConfigurationStatus.CONFIGURATION_STATUS_LOADED_SUCCESS;

        // Only the exact text "1" turns the switch on; "0", "true" or any other value leaves it
        // off.
        killSwitchOn=config.getConfigValue(ConfigKey.KILL_SWITCH).equals("1")?true:false;
        killSwitchText = config.getConfigValue(ConfigKey.KILL_SWITCH_TEXT);
        dialogTitle = config.getConfigValue(ConfigKey.DIALOG_TITLE_WARNING_TEXT);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_name_robot_commander), Activity.MODE_PRIVATE);
        // Stored so a later launch whose load fails can still honour the last known kill switch.
        SharedPreferences.Editor editor = prefs.edit();
        // Store the kill switch values in the preferences
        editor.putBoolean(getString(R.string.preference_key_kill_switch), killSwitchOn);
        editor.putString(getString(R.string.preference_key_kill_switch_text), killSwitchText);
        editor.putString(getString(R.string.preference_key_dialog_title_warning_text), dialogTitle);
        editor.apply();
        // Proceed only once the splash delay has passed
        if (resumeDelayDone) {
            if (canProceed()) showBottleRocket();
        }
    }

    @Override
    public void onConfigFailed(ConfigLoader configManager, String error) {
        // A load that answers after onDestroy is dropped, so the next instance loads again.
        if (config == null) {
            return;
        }
        configStatus = ConfigurationStatus.CONFIGURATION_STATUS_LOADED_ERROR;
        Log.e(TAG, "Config load failed: " + error);
        // Proceed only once the splash delay has passed
        if (resumeDelayDone) {
            // A failed config load only checks the stored kill switch
            if (checkKillSwitch()) {
                showBottleRocket();
            }
        }
    }

    final void showBottleRocket() {
        // Callers run this only after the checks pass. It swaps the layout and opens model
        // selection 1000 ms later.
        getContentView().removeAllViews();
        setContentView(R.layout.activity_bottle_rocket);

        final Handler handler = new Handler();
        // Delay before opening the model selection
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openModelSelection();
            }
        }, 1000L);
    }

    final void openModelSelection() {
        // Pass the config
        EV3Application.setConfig(config);

        // Open the model selection
        if (!isFinishing()) {
            Intent intent = new Intent(LaunchActivity.this, SelectModelActivity.class);
            launchActivity(intent, true);
        }
    }

    final boolean canProceed() {
        // The && short-circuits: when the kill switch is on, the version check and its dialog do
        // not run, so at most one dialog appears.
        return checkKillSwitch() && checkMinimumVersion();
    }

    /**
     * Returns false when the switch is on, and shows the blocking dialog as a side effect.
     */
    final boolean checkKillSwitch() {
        boolean ret = true;
        // check for flags
        if (killSwitchOn) {
            showKillSwitchDialog();
            ret = false;
        }
        return ret;
    }

    private boolean checkMinimumVersion() {
        boolean ret = true;
        // Compares the version "1.0.8" with the configured minimum; the code treats a negative
        // result as falling short and shows the dialog.
        int c = ConfigLoader.compareVersions("1.0.8", config.getConfigValue(ConfigKey.MINIMUM_VERSION));
        if (c < 0) {
            showMinimumVersionDialog();
            ret = false;
        }
        return ret;
    }

    private void showMinimumVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(config.getConfigValue(ConfigKey.DIALOG_TITLE_WARNING_TEXT));
        builder.setMessage((config.getConfigValue(ConfigKey.MINIMUM_VERSION_TEXT)));
        builder.setNegativeButton(config.getConfigValue(ConfigKey.DIALOG_BTN_OK_TEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The OK button lets the user continue despite the version warning, but only once
                // the splash delay has passed.
                if (resumeDelayDone) showBottleRocket();
            }
        });
        builder.setPositiveButton(config.getConfigValue(ConfigKey.DIALOG_BTN_PLAYSTORE_TEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The store button only opens the store page and never proceeds to model
                // selection.
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.play_store_url)));
                startActivity(intent);
            }
        });
        // Not cancelable, so Back cannot close it; one of the two buttons must be pressed.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    private void showKillSwitchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setMessage(killSwitchText);
        // With no buttons and no cancel, the user cannot close this dialog, so the splash stays
        // blocked.
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }
}
