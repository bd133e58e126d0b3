package com.alnolin.lms.ev3.retail.models;

/**
 * Listener that gets notified when the position of a slider
 * has changed.
 *
 */
public interface SliderListener {
	/**
	 * Called when the position of the slider has changed.
	 * 
	 * @param x
	 *            the X position
	 * @param y
	 *            the Y position
	 */
	public void onPositionChanged(int x, int y);
}
