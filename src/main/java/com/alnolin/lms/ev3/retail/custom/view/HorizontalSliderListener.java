package com.alnolin.lms.ev3.retail.custom.view;

/**
 * Interface definition for a callback to be invoked when the value of an Horizontal Slider has changed.
 */
public interface HorizontalSliderListener {
	
	/**
	 * Called when the value of an Horizontal Slider has changed.
	 * 
	 * @param value value of the slider.
	 */
	public void onHorizontalSliderPositionChanged (int value);
}
