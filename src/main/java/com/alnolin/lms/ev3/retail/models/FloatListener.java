package com.alnolin.lms.ev3.retail.models;

/**
 * Listener that gets notified when the position of a slider
 * has changed.
 *
 */
public interface FloatListener {
	/**
	 * Called when the position of the slider has changed.
	 * 
	 * @param position
	 *            the new position
	 */
	public void onValueChanged(float position);
}
