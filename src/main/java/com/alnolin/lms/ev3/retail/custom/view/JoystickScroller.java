package com.alnolin.lms.ev3.retail.custom.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Animates the handle back to centerX and centerY on both axes at once, over 400 ms.
 */
public class JoystickScroller implements Runnable {

	// Scroller from Android
	private Scroller scroller;

	// Indicates if we are running or not
	private boolean running;

	// Joystick View
	final CustomJoystickView joystick;

	/**
	 * Instantiates a new joystick scroller with the joystick.
	 * 
	 * @param joystick Joystick object
	 */
	public JoystickScroller(CustomJoystickView joystick) {
		// Save current joystick reference
		this.joystick = joystick;

		// Set it as not running
		running = false;

		// Instantiate a new Scroller
		scroller = new Scroller(joystick.getContext(),
				new AccelerateDecelerateInterpolator());
	}

	/**
	 * Starts auto return movement
	 */
	public void start() {
		// Set as running
		running = true;

		// Starts Runnable
		this.joystick.postDelayed(this, 0 /* delayMillis */);
	}

	/**
	 * Stops auto return from joystick
	 */
	public void stop() {
		// Remove joystick scroller from pending posts
		this.joystick.removeCallbacks(this);

		// Set scroller of current object as null
		this.joystick.snapper = null;
	}

	/**
	 * Runs only while this object is still joystick.snapper, so a replaced or stopped scroller
	 * goes idle.
	 */
	@Override
	public void run() {
		// If we are running with the correct scroller
		if (joystick.snapper == this) {
			// If we are running
			if (running) {
				// Get joystick current position
				int startX = this.joystick.thumbX;
				// The start point is read once, on the first run, when running is still true.
				int startY = this.joystick.thumbY;

				// Calculate movement
				int deltaX = this.joystick.centerX - startX;
				int deltaY = this.joystick.centerY - startY;

				// Set Scroller duration
				int duration = 400;

				// Start auto return
				scroller.startScroll(startX, startY, deltaX, deltaY, duration);

				// Set as not running
				running = false;
			}

			// ComputeScrollOffset is true while the scroll is being calculated
			boolean more = scroller.computeScrollOffset();

			// Update joystick position
			joystick.moveTo(scroller.getCurrX(), scroller.getCurrY());

			// Reposts until done; stop() then removes pending posts and clears joystick.snapper.
			if (more) {
				// Calculations are not over
				// Redraw joystick
				joystick.invalidate();

				// Run again
				joystick.post(this);
			} else {
				// Stop auto return
				stop();
			}
		}
	}
}
