package com.alnolin.lms.ev3.retail.models;

/**
 * Listener that gets notified when the position of an object changes.
 *
 */
public interface PositionListener {
	
	/**
	 * Called whenever the position of the object changes.
	 * 
	 * @param x
	 *            the X coordinate
	 * @param y
	 *            the Y coordinate
	 */
	public void onPositionChanged(int x, int y);
}
