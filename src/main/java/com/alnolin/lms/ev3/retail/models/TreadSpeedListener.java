package com.alnolin.lms.ev3.retail.models;

/**
 * Listener that gets notified when a tread slider of a TrackerControlView moves, and when both
 * treads are let go.
 *
 */
public interface TreadSpeedListener {
	/**
	 * Called when the left tread's speed has changed.
	 * 
	 * @param currentSpeed
	 *            the new speed, -100 (full reverse) to 100 (full forward)
	 */
	public void onLeftSpeedChanged(int currentSpeed);

	/**
	 * Called when the right tread's speed has changed.
	 * 
	 * @param currentSpeed
	 *            the new speed, -100 (full reverse) to 100 (full forward)
	 */
	public void onRightSpeedChanged(int currentSpeed);

	/**
	 * Called when the last finger leaves the treads.
	 */
	public void onStopRequested();
}
