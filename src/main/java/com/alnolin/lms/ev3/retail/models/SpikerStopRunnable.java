/*
 * When run, calls performAction(4) on the Spiker activity, but only while the weak reference still
 * holds it.
 */
package com.alnolin.lms.ev3.retail.models;

import java.lang.ref.WeakReference;

class SpikerStopRunnable implements Runnable {

	private WeakReference<SpikerActivity> weakRef;

	public SpikerStopRunnable(SpikerActivity activity) {
		weakRef = new WeakReference<SpikerActivity>(activity);
	}

	@Override
	public void run() {
		SpikerActivity activity = weakRef.get();
		if (activity != null) {
			activity.performAction(4);
		}
	}
}
