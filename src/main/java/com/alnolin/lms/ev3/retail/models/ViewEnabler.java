/*
 * When run, enables the referenced view again. The view is held weakly, so a collected view is
 * simply skipped.
 */
package com.alnolin.lms.ev3.retail.models;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Re-enables a disabled view
 *
 */
class ViewEnabler implements Runnable {
	final EverstormActivity activity;
	private WeakReference<View> viewRef;

	public ViewEnabler(EverstormActivity activity, View view) {
		this.activity = activity;
		viewRef = new WeakReference<View>(view);
	}

	@Override
	public void run() {
		View view = viewRef.get();
		if (view != null) {
			view.setEnabled(true);
		}
	}
}
