package com.alnolin.lms.ev3.retail.custom.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Animates the horizontal slider back to centerX over 400 ms, one step per posted run.
 */
public class HorizontalSliderScroller implements Runnable {
    // Scroller from Android
    private Scroller scroller;

    // Indicates if we are running or not
    private boolean running;

    // Slider
    final CustomHorizontalSliderView slider;

    /**
     * Instantiates a new Horizontal Slider Scroller with the given slider.
     * 
     * @param slider Horizontal slider object
     */
    public HorizontalSliderScroller(CustomHorizontalSliderView slider) {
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
     * Stops auto return from Horizontal Slider
     */
    public void stop() {
        // Remove slider scroller from pending posts
        this.slider.removeCallbacks(this);

        // Set scroller of current object as null
        this.slider.valueHelper = null;
    }

    /**
     * stop() or a newer scroller changes slider.valueHelper, so a stale posted run does nothing.
     */
    @Override public void run() {
        // If we are running with the correct scroller
        if (slider.valueHelper == this) {
            // If we are running
            if (running) {
                // Get slider current position
                int startPosition = this.slider.thumbX;

                // Calculate movement
                int deltaY = this.slider.centerX - startPosition;

                // Set Scroller duration
                int duration = 400;
                
                // Start auto return
                scroller.startScroll(startPosition, 0, deltaY, 0, duration);

                // Set as not running
                running = false;
            }

            // ComputeScrollOffset is true while the scroll is being calculated
            boolean more = scroller.computeScrollOffset();

            // Update slider position
            slider.setSliderPosition(scroller.getCurrX());

            // Reposts each frame until the Scroller finishes. The last step lands on the end value
            // before stop() clears the field.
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
