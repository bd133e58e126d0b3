/*
 * Lists the Bluetooth-paired devices that classify as EV3 bricks, and starts a connection to a
 * chosen brick through a supplied connector. getPairedEV3s filters the adapter's bonded devices by
 * the type EV3CommUtils reports for each address. connectToPBrick gives the connector a wrapping
 * listener that logs failures and forwards callbacks to the caller's listener. On connection it
 * also opens a follow-up activity, but only while the launching activity can still be reached.
 */
package com.alnolin.lms.ev3.retail.pbrick;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.torlator.tools.Log;
import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionListener;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

public class PBrickUtils {
    private static final String TAG = PBrickUtils.class.getSimpleName();
    
    /**
     * Builds a fresh list on each call, and returns it empty when the device has no Bluetooth
     * adapter or no paired devices.
     */
    public static ArrayList<PBrick> getPairedEV3s() {
        BluetoothAdapter bluetoothAdapter = null;
        ArrayList<PBrick> pBricks = new ArrayList<PBrick>();
        
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) { 
                    String address = device.getAddress();
                    PBrickType type = EV3CommUtils.getPBrickType(address);
                    
                    // Devices whose address yields no type are skipped; of the rest, only those
                    // whose type is the same object as PBrickType.EV3() are kept.
                    if (type != null) {
                        if (type == PBrickType.EV3())
                            pBricks.add(new PBrick(type, device.getName(), address));
                    }
                }                
            }
        }
        
        return pBricks;
    }

    public static PBrickConnectionTask connectToPBrick(final Activity activity, 
            PBrickAndroidConnector connector, 
            PBrick brick, 
            final Class<? extends Activity> onSuccessActivityClazz, 
            final PBrickConnectionListener listener) {
        
        // The activity is held weakly so the pending connection does not keep it alive. If it has
        // been collected by the time onConnected runs, that callback is dropped: neither the
        // caller's listener nor the follow-up activity hears of the connection.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        
        Log.i(TAG, "Starting connection task!");
        PBrickConnectionTask connectionTask = connector.connect(brick, new PBrickConnectionListener() {
        	
            public void onFailure(final PBrickConnectionCodes code) {
                Log.e(TAG, "Connecting failed with error: " + code);
                listener.onFailure(code);
            }

            public void onConnected(BluetoothSocket bluetoothSocket, InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    listener.onConnected(bluetoothSocket, bluetoothInputStream, bluetoothOutputStream);
                    if (onSuccessActivityClazz != null) {
                        Intent intent = new Intent(activity, onSuccessActivityClazz);
                        // Started for a result with request code 1, after the caller's listener
                        // has received the socket and streams; a null class skips this step.
                        activity.startActivityForResult(intent, 1);
                    }
                }
            }

            @Override
            public void onDisconnected() {
                listener.onDisconnected();               
            }

            @Override
            public void onCanceled() {
                listener.onCanceled();
            }
        });    
                
        return connectionTask;
    }
}
