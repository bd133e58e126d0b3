/*
 * Holds process-wide static state: whether some screen is in the foreground, a weak reference to
 * that screen, the application context and the shared ConfigLoader. Activities must call
 * activityResumed and activityPaused from their own lifecycle methods, or isPaused and
 * getCurrentActivity go stale. onCreate sets the context and registers the broadcast receivers;
 * getAppContext returns null before it runs. LaunchActivity replaces the config through setConfig
 * once loading is done.
 */
package com.alnolin.lms.ev3.retail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolin.lms.ev3.retail.config.ConfigLoader;
import com.alnolin.lms.ev3.retail.bluetooth.BroadcastReceiverRegistry;
import com.alnolin.lms.ev3.retail.user.SignInActivity;
import com.alnolin.mindstorms.robotcommander.R;

import java.lang.ref.WeakReference;

public class EV3Application extends Application {
    /**
     * Starts as true, so the app counts as paused until some activity reports a resume.
     */
    private static boolean paused = true;
    /**
     * Held weakly, so this static field does not keep a finished activity alive; get() can return
     * null.
     */
    private static WeakReference<Activity> currentActivity;
    private static Context appContext;
    /**
     * A default loader until setConfig replaces it.
     */
    private static ConfigLoader config = new ConfigLoader();

    public static void activityResumed(Activity activity) {
        Log.v("EV3App", "onActivityResumed - " + activity.getClass().getName());
        paused = false;
        currentActivity = new WeakReference<Activity>(activity);
    }

    public static void activityPaused(Activity activity) {
        Log.v("EV3App", "onActivityPaused - " + activity.getClass().getName());
        paused = true;
        // Cleared on pause, so getCurrentActivity returns null between a pause and the next
        // resume.
        currentActivity = null;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored before the receivers are registered, so getAppContext already
        // answers during registration.
        appContext = getApplicationContext();
        BroadcastReceiverRegistry.getInstance().registerReceivers();
    }

    public static void setConfig(ConfigLoader configLoader) {
        config = configLoader;
    }

    public static ConfigLoader getConfig() {
        return config;
    }

    /** Whether the share info dialog has been shown once; kept in the app's preferences. */
    public static boolean hasShownShareInfoDialog(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_name_robot_commander), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.preference_key_share_info_dialog_shown), false);
    }

    public static void setShareInfoDialogShown(Context context, boolean shown) {
        // apply() makes the new value readable at once and writes it to disk in the background.
        context.getSharedPreferences(context.getString(R.string.preference_name_robot_commander), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.preference_key_share_info_dialog_shown), shown).apply();
    }

    /** Asks the user to sign in: opens the sign-in screen. */
    public static void loginUserPrompt(Activity activity) {
        activity.startActivity(new Intent(activity, SignInActivity.class));
    }

    /**
     * Brings the shown screens up to date after the user signed in or out: the resumed screen is
     * recreated, so it reads the user state again.
     */
    public static void refreshAppUserState(Activity activity) {
        activity.recreate();
    }
}
