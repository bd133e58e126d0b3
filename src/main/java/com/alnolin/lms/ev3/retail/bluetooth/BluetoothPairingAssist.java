/*
 * Shows a Bluetooth pairing help overlay and the dialogs that follow it, acting as a
 * PairingCallback driven by pairing events. The overlay goes up when pairing starts below API 17,
 * or when bonding begins from API 17. It comes down on abort, success or bond failure. A passkey
 * request sets a wrong-mode flag, and the next bond failure reads it to choose between the
 * wrong-mode dialog and the generic failure dialog; success hands the brick to PairingNavigator.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.protocol.bluetooth.DeviceConnection;
import com.alnolin.lms.ev3.protocol.bluetooth.DeviceStore;
import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.analytics.ConnectionEvent;
import com.alnolin.lms.ev3.retail.analytics.DeviceInfo;
import com.alnolin.lms.ev3.retail.dialog.WrongModeDialog;
import com.alnolin.lms.ev3.retail.dialog.PairingFailedDialog;
import com.alnolin.lms.ev3.retail.navigation.PairingNavigator;
import com.alnolin.mindstorms.robotcommander.R;

public class BluetoothPairingAssist implements PairingCallback {

    private static final String TAG = BluetoothPairingAssist.class.getSimpleName();

    private final BaseActivity activity;
    private final DeviceConnection connection;
    private final Class<? extends Activity> activityClass;
    /**
     * Once shown, this holds the FrameLayout wrapper rather than the inflated layout; null means
     * nothing is attached to the window manager.
     */
    private View overlayView;
    /**
     * Set by a passkey request and cleared in onBondFailed once it has been read.
     */
    boolean wrongModeDetected = false;

    public BluetoothPairingAssist(final BaseActivity activity,
                                  final DeviceConnection connection,
                                  final Class<? extends Activity> activityClass) {
        this.activity = activity;
        this.connection = connection;
        this.activityClass = activityClass;
    }

    /**
     * The guard reduces to "not Jelly Bean MR1 and paused": not MR1 and paused returns early,
     * while MR1 and paused carries on.
     */
    private void showOverlay() {
        // Unless we are Jelly Bean MR1, we don't show the overlay while paused.
        if ( !PairingManager.getInstance().isJellyBeanMr1()
                && (PairingManager.getInstance().isJellyBeanMr1() || EV3Application.isPaused()) ) {
            return;
        }

        // Inflates only when nothing is held, wraps the layout in a FrameLayout and keeps the
        // frame, so the frame is the view the window manager adds and later removes.
        if ( overlayView == null ){
            FrameLayout frameLayout = new FrameLayout(activity);
            overlayView = activity.getLayoutInflater().inflate(R.layout.layout_bluetooth_assist_with_pairing, null);
            frameLayout.addView(overlayView);            
            overlayView = frameLayout;
        }

        if (overlayView != null) {
            // The type-only constructor gives a full-size application panel window laid over the
            // activity's window.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).addView(overlayView, params);
        }
        
    }

    /**
     * Nulling the view lets the next showOverlay inflate a fresh one; the foreground receivers are
     * unregistered on every call, even when no overlay is up.
     */
    private void hideOverlay() {
        if(overlayView!=null) {
        	((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
        	overlayView = null;        	
        }
        
        BroadcastReceiverRegistry.getInstance().unregisterForegroundReceivers();
    }

    @Override
    public void onPairingAborted() {
        hideOverlay();
    }

    @Override
    public void onPairingStarted(PBrick pairingEvent) {
        if (android.os.Build.VERSION.SDK_INT < 17) { // only show this overlay below API 17
            showOverlay();
        }
    }

    @Override
    public void onPaired(PBrick pairingEvent) {
        // Logs success, closes the overlay and shows a connecting dialog with the brick's name
        // before PairingNavigator takes it onward.
        DeviceInfo.logEvent(ConnectionEvent.PAIRING_SUCCESS);
        hideOverlay();
        activity.showConnectingDialog(pairingEvent.getName());		
		PairingNavigator.navigate(activity, DeviceStore.getInstance(), pairingEvent, activityClass, connection);
    }

    @Override
    public void onPasskeyRequested(PBrick pairingEvent) {
        // The brick being paired is in the wrong mode, so the user needs to change mode.
        Log.i(TAG, "Reports to user that EV3 currently being paired is in the wrong mode");
        // No dialog is shown here; the flag waits for a later bond failure, where onBondFailed
        // picks the wrong-mode dialog.
        wrongModeDetected = true;
    }

    @Override
    public void onBonding(PBrick pairingEvent) {
        if (android.os.Build.VERSION.SDK_INT >= 17) { // Show the overlay here for API 17 and up
            showOverlay();
        }
    }

    @Override
    public void onBondFailed(PBrick pairingEvent) {
        hideOverlay();

        // First we should check if this failure came from a brick in the wrong mode
        if (wrongModeDetected) {
            // Reset before the dialog is shown, so a later unrelated failure gets the generic
            // dialog.
            wrongModeDetected = false;

            DeviceInfo.logEvent(ConnectionEvent.DETECTS_WRONG_MODE_DURING_PAIRING);
            // The lookup by tag keeps repeated failures from stacking a second copy of the dialog;
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            WrongModeDialog fragment = (WrongModeDialog) activity.getSupportFragmentManager().findFragmentByTag("BluetoothWrongModeDialog");
            if(fragment == null){
                fragment = WrongModeDialog.newInstance();
                activity.getSupportFragmentManager().beginTransaction().add(fragment, "BluetoothWrongModeDialog").commitAllowingStateLoss();
            }
            
        } else { // Else we should show a generic pairing failed dialog

            DeviceInfo.logEvent(ConnectionEvent.PAIRING_FAILED);
            /* show the error dialog */
            PairingFailedDialog fragment = (PairingFailedDialog) activity.getSupportFragmentManager().findFragmentByTag("BluetoothPairingFailedDialog");
            if(fragment == null){
                // create the dialog ourselves
                fragment = PairingFailedDialog.newInstance();
                activity.getSupportFragmentManager().beginTransaction().add(fragment, "BluetoothPairingFailedDialog").commitAllowingStateLoss();
                
            }

        }
    }

}
