/*
 * When run, calls performAction(4) on the Gripper activity. It does this only if the weak
 * reference still holds that activity.
 */
package com.alnolin.lms.ev3.retail.models;

import java.lang.ref.WeakReference;

/**
 * Sends action 4 to the Gripper activity
 *
 */
class GripperStopRunnable implements Runnable {

    private WeakReference<GripperActivity> activityRef;

    public GripperStopRunnable(GripperActivity activity) {
        activityRef = new WeakReference<GripperActivity>(activity);
    }

    @Override
    public void run() {
        GripperActivity activity = activityRef.get();
        if (activity != null) {
            activity.performAction(4);
        }
    }
}
