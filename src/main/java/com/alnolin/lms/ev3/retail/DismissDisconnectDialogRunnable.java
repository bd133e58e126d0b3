/*
 * Wraps a call to the given activity's dismissDisconnectDialog so the call can be run as a
 * Runnable.
 */
package com.alnolin.lms.ev3.retail;

class DismissDisconnectDialogRunnable implements Runnable {
    final BaseActivity activity;
    DismissDisconnectDialogRunnable(BaseActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.dismissDisconnectDialog();
    }
}
