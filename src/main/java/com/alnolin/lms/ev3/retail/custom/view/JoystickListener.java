/*
 * Callback delivering two ints, x and y, on joystick position change.
 */
package com.alnolin.lms.ev3.retail.custom.view;

public interface JoystickListener {
	public void onJoystickPositionChanged (int x, int y);
}
