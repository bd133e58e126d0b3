package com.alnolin.lms.ev3.retail.models;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Runnable that performs the snap to center animation
 */
public class JoystickFlingRunnable implements Runnable {
	final JoystickView view;
	private Scroller scroller;
	private boolean started;

	/**
	 * Create a new instance of a snap to center animation
	 * 
	 * @param view
	 *            the joystick view
	 */
	public JoystickFlingRunnable(JoystickView view) {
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
		if (view.snapAnimator == this) {
			if (started) {
				int startX = view.positionX;
				int startY = view.positionY;
				int endX = view.homeX;
				int endY = view.homeY;
				// Scrolls from the current position to home over 400 ms.
				scroller.startScroll(startX, startY, endX - startX, endY - startY, 400);
				started = false;
			}

			boolean animating = scroller.computeScrollOffset();
			view.setPositionX(scroller.getCurrX());
			view.setPositionY(scroller.getCurrY());
			
			if (animating) {
				view.invalidate();
				view.post(this);
			} else {
				// Clears the moving flags only when the snap ends by itself, not when stop() is
				// called from outside.
				view.movingX = false;
				view.movingY = false;
				stop();
			}
		}
	}
}
