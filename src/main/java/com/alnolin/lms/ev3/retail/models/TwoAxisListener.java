package com.alnolin.lms.ev3.retail.models;

/**
 * Listener that gets notified when the position of a line has changed.
 *
 */
public interface TwoAxisListener {
	/**
	 * Called when the position of the line has changed.
	 * 
	 * @param x
	 *            the X position
	 * @param y
	 *            the Y position
	 */
	public void onPositionChanged(float x, float y);
}
