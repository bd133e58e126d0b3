/*
 * Static helpers for runtime permissions. hasLocationPermission checks coarse location against the
 * application context from EV3Application. If the support library check throws, it falls back to
 * the platform check. requestPermissions asks for coarse location and external storage together,
 * only when at least one of them is missing, using request code 1.
 */
package com.alnolin.lms.ev3.retail;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

@TargetApi(23)
public class PermissionHelper {
    private static final String TAG = PermissionHelper.class.getName();
    /**
     * Returns true for a null context, a null array or an empty list, and false at the first
     * permission not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasLocationPermission() {
        boolean permissionGranted = true;
        // If the ContextCompat check fails, fall back to Context.checkCallingOrSelfPermission
        try {
            // Needs EV3Application.onCreate to have set the context first.
            if (ContextCompat.checkSelfPermission(EV3Application.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        } catch (Exception e) {
            Log.w(TAG, "SDK_INT(" + Build.VERSION.SDK_INT + ") >= 23 and unable to check if ACCESS_COARSE_LOCATION permission " +
                "is granted using ContextCompat.checkSelfPermission - falling back to use Context.checkCallingOrSelfPermission", e);
            // The fallback platform check also fails unless the permission is granted.
            if (EV3Application.getAppContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    public static void requestPermissions(Activity context) {
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };
        //Request only if any of the permissions is missing
        if (!hasPermissions(context, permissions)) {
            // Both permissions are requested even when only one is missing. The result arrives in
            // the activity's permission callback with request code 1.
            ActivityCompat.requestPermissions(context, permissions , 1 /* request code */);
        }
    }
}
