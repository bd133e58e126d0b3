/*
 * When run, calls performAction(4) on the Reptar activity. It does nothing if that activity has
 * already been collected.
 */
package com.alnolin.lms.ev3.retail.models;

import java.lang.ref.WeakReference;

/**
 * Sends action 4 to the Reptar activity.
 *
 */
class ReptarStopRunnable implements Runnable {

    private WeakReference<ReptarActivity> activityRef;
    
    public ReptarStopRunnable(ReptarActivity activity) {
        activityRef = new WeakReference<ReptarActivity>(activity);
    }

    @Override
    public void run() {
        ReptarActivity activity = activityRef.get();
        if (activity != null) {
            activity.performAction(4);
        }
    }
}
