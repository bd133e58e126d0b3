package com.alnolin.lms.ev3.retail.custom.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Animates the vertical slider back to centerPosition over 400 ms.
 */
public class VerticalSliderScroller implements Runnable {
	// Scroller from Android
	private Scroller scroller;

	// Indicates if we are running or not
	private boolean running;

	// Slider
	final CustomVerticalSliderView slider;

	/**
	 * Instantiates a new Vertical Slider Scroller with the given slider.
	 * 
	 * @param slider Vertical slider object
	 */
	public VerticalSliderScroller(CustomVerticalSliderView slider) {
		// Save slider reference
		this.slider = slider;

		// Set as not running
		running = false;

		// Instantiate Scroller
		scroller = new Scroller(slider.getContext(), new AccelerateDecelerateInterpolator());
	}

	/**
	 * Starts auto return movement
	 */
	public void start() {
		// Set as running
		running = true;

		// Starts Runnable
		this.slider.postDelayed(this, 0 /* delayMillis */);
	}

	/**
	 * Stops auto return from Vertical Slider
	 */
	public void stop() {
		// Remove slider scroller from pending posts
		this.slider.removeCallbacks(this);

		// Set scroller of current object as null
		this.slider.scroller = null;
	}

	@Override public void run() {
		// If we are running with the correct scroller
		if (this.slider.scroller == this) {
			// If we are running
			if (running) {
				// Get slider current position
				int startPosition = this.slider.sliderPosition;
				int deltaY = slider.centerPosition - startPosition;
				int duration = 400;
				// Moves on y only; setSliderPosition clamps each frame and notifies the listener.
				scroller.startScroll(0, startPosition, 0, deltaY, duration);

				// Set as not running
				running = false;
			}

			// ComputeScrollOffset is true while the scroll is being calculated
			boolean more = scroller.computeScrollOffset();

			// Update slider position
			slider.setSliderPosition(scroller.getCurrY());

			// Reposts until finished, then stop() clears slider.scroller.
			if (more) {
				// Calculations are not over
				// Redraw slider
				slider.invalidate();

				// Run again
				slider.post(this);
			} else {
				// Stop auto return
				stop();
			}
		}
	}
}
