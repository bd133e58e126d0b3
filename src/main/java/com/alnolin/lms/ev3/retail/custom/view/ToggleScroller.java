package com.alnolin.lms.ev3.retail.custom.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.alnolin.mindstorms.robotcommander.R;

/**
 * Animates the toggle thumb along y to the left or right end. When it finishes, it sets the
 * background and notifies the listener.
 */
public class ToggleScroller implements Runnable {

	// Scroller from Android
	private Scroller scroller;

	// Indicates if we are running or not
	private boolean running;

	// Toggle View
	final CustomToggleView toggleView;

	// Left Side Selection
	private boolean leftSelected;

	/**
	 * Instantiates a new toggle scroller with the toggle.
	 * 
	 * @param toggle Toggle object
	 */
	public ToggleScroller(CustomToggleView toggle, boolean leftSelected) {
		// Save current toggle reference
		this.toggleView = toggle;

		// Set it as not running
		running = false;

		// Save Side Selection
		this.leftSelected = leftSelected;

		// Instantiate a new Scroller
		scroller = new Scroller(toggle.getContext(),
				new AccelerateDecelerateInterpolator());
	}

	/**
	 * Starts auto return movement
	 */
	public void start() {
		// Set as running
		running = true;

		// Starts Runnable
		this.toggleView.postDelayed(this, 0 /* delayMillis */);
	}

	/**
	 * Stops auto return from toggle
	 */
	public void stop() {
		// Remove toggle scroller from pending posts
		this.toggleView.removeCallbacks(this);

		// Set scroller of current object as null
		this.toggleView.snapper = null;
	}

	@Override
	public void run() {
		// If we are running with the correct scroller
		if (toggleView.snapper == this) {
			// If we are running
			if (running) {
				// Get slider current position
				int startY = this.toggleView.thumbX;

				// Calculate movement
				int destinationY;
				// The target side is fixed at construction and read once, on the first run.
				if (leftSelected) {
					 destinationY = this.toggleView.minX;
				}
				else {
					destinationY = this.toggleView.maxX;
				}
				int deltaY = destinationY - startY;

				// Set Scroller duration
				int duration = 400;

				// Start auto return
				scroller.startScroll(0, startY, 0, deltaY, duration);

				// Set as not running
				running = false;
			}

			// ComputeScrollOffset is true while the scroll is being calculated
			boolean more = scroller.computeScrollOffset();

			// Update slider position
			toggleView.setSliderPosition(scroller.getCurrY());

			// Background and listener change only after a completed animation. A scroller replaced
			// midway never reaches here, so it never notifies.
			if (more) {
				// Calculations are not over
				// Redraw toggle
				toggleView.invalidate();

				// Run again
				toggleView.post(this);
			} else {
				// Stop auto return
				if (leftSelected) {
					toggleView.setBackgroundResource(R.drawable.toggle_base_lftselected);
				}
				else {
					toggleView.setBackgroundResource(R.drawable.toggle_base_rtselected);
				}
				if (toggleView.toggleListener != null) {
					// Passes !leftSelected, so true means the right side.
					toggleView.toggleListener.onToggleChanged(!leftSelected);
				}
				
				stop();
			}
		}
	}
}
