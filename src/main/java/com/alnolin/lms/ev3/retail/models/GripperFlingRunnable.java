package com.alnolin.lms.ev3.retail.models;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Runnable that performs the snap to center animation
 *
 */
public class GripperFlingRunnable implements Runnable {
	final GripperControlView view;
	private Scroller scroller;
	private boolean started;

	/**
	 * Create a new instance of a snap to center animation
	 * 
	 * @param view
	 *            the gripper control view
	 */
	public GripperFlingRunnable(GripperControlView view) {
		this.view = view;
		started = false;
		scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
	}

	/**
	 * Start the snap to center animation
	 */
	public void start() {
		// Tells run() to start a new scroll from the current position on its next call.
		started = true;
		view.postDelayed(this, 0);
	}

	/**
	 * Stop the currently running animation
	 */
	public void stop() {
		// Clearing snapAnimator makes any run() still queued return without acting.
		view.removeCallbacks(this);
		view.snapAnimator = null;
	}

	@Override
	public void run() {
		// Acts only while this runnable is the view's current animator, so a replaced or stopped
		// one does nothing.
		if (view.snapAnimator == this) {
			if (started) {
				int startX = view.positionX;
				int startY = view.positionY;
				int endX = view.homeX;
				int endY = view.homeY;
				// Animates from the current position to home over 400 ms.
				scroller.startScroll(startX, startY, endX - startX, endY - startY, 400);
				started = false;
			}

			boolean animating = scroller.computeScrollOffset();

			view.setPositionX(scroller.getCurrX());
			view.setPositionY(scroller.getCurrY());
			
			if (animating) {
				view.invalidate();
				// Reposts itself each frame until the scroller reports it has finished.
				view.post(this);
			} else {
				stop();
			}
		}
	}
}
