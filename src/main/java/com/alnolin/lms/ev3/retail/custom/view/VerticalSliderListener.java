/*
 * Receives the value that CustomVerticalSliderView computes on every setSliderPosition call.
 */
package com.alnolin.lms.ev3.retail.custom.view;

public interface VerticalSliderListener {
	public void onVerticalSliderPositionChanged(int value);
}
