package com.alnolin.lms.ev3.retail.custom.widget;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Holds weak references so a pending delayed post keeps neither the view nor the widget alive.
 * Each part is skipped if it is gone.
 */
class CustomButtonWidget$ButtonRunnable implements Runnable {
		private WeakReference<View> mViewRef;
		private WeakReference<CustomButtonWidget> mWidgetRef;

		public CustomButtonWidget$ButtonRunnable(View view, CustomButtonWidget widget) {
			mViewRef = new WeakReference<View>(view);
			mWidgetRef = new WeakReference<CustomButtonWidget>(widget);
		}

		@Override
		public void run() {
			View view = mViewRef.get();
			if (view != null) {
				view.setEnabled(true);
			}
			CustomButtonWidget widget = mWidgetRef.get();
			if (widget != null) {
				// Ends the press after the delay by putting the write value back to 0.
				widget.controlValue1 = 0;
			}
		}
	}
