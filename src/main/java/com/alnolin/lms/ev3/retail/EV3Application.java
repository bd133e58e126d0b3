package com.alnolin.lms.ev3.retail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alnolin.lms.ev3.retail.config.ConfigLoader;
import com.alnolin.lms.ev3.retail.bluetooth.BroadcastReceiverRegistry;

import java.lang.ref.WeakReference;

/**
 * Holds process-wide static state: the resumed activity, the application context and the shared
 * config.
 */
public class EV3Application extends Application {
    private static boolean paused = true;
    /**
     * Held weakly so a stale activity can still be garbage collected.
     */
    private static WeakReference<Activity> currentActivity;
    private static Context appContext;
    private static ConfigLoader config = new ConfigLoader();

    public static void activityResumed(Activity activity) {
        Log.v("EV3App", "onActivityResumed - " + activity.getClass().getName());
        paused = false;
        currentActivity = new WeakReference<Activity>(activity);
    }

    public static void activityPaused(Activity activity) {
        Log.v("EV3App", "onActivityPaused - " + activity.getClass().getName());
        paused = true;
        // Cleared on pause, so getCurrentActivity returns null while no activity is in the
        // foreground.
        currentActivity = null;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Receivers are registered once per process, after appContext is set.
        BroadcastReceiverRegistry.getInstance().registerReceivers();
    }

    public static void setConfig(ConfigLoader configLoader) {
        config = configLoader;
    }

    public static ConfigLoader getConfig() {
        return config;
    }
}
