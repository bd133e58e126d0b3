package com.alnolin.lms.ev3.retail.models;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Runnable that performs the snap to center animation
 *
 */
public class SpikerFlingRunnable implements Runnable {
	final SpikerControlView view;
	private Scroller scroller;
	private boolean started;

	/**
	 * Create a new instance of a snap to center animation
	 * 
	 * @param view
	 *            the slider view
	 */
	public SpikerFlingRunnable(SpikerControlView view) {
		this.view = view;
		started = false;
		scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
	}

	/**
	 * Start the snap to center animation
	 */
	public void start() {
		started = true;
		view.postDelayed(this, 0);
	}

	/**
	 * Stop the currently running animation
	 */
	public void stop() {
		view.removeCallbacks(this);
		view.snapAnimator = null;
	}

	@Override
	public void run() {
		// A runnable that has been stopped or replaced stays queued but does nothing.
		if (view.snapAnimator == this) {
			if (started) {
				int startX = view.sliderPositionX;
				int startY = view.sliderPositionY;
				int endX = view.homeSliderX;
				int endY = view.homeSliderY;
				// Snaps the slider back to its home position over 400 ms.
				scroller.startScroll(startX, startY, endX - startX, endY - startY, 400);
				started = false;
			}

			boolean animating = scroller.computeScrollOffset();
			view.setSliderPositionX(scroller.getCurrX());
			view.setSliderPositionY(scroller.getCurrY());

			if (animating) {
				view.invalidate();
				view.post(this);
			} else {
				// Reached only when the scroller finishes; an outside stop() leaves the moving
				// flags as they are.
				view.movingX = false;
				view.movingY = false;
				stop();
			}
		}
	}
}
