package com.alnolin.lms.ev3.retail.custom.view;

/**
 * rightSelected is true for the right side; ToggleScroller calls it once per completed animation.
 */
public interface ToggleListener {
	
	/**
	 * Interface definition for a callback to be invoked when the value of a toggle switch has changed.
	 * 
	 * @param rightSelected (Java boolean) true if Right side is selected.
	 */
	public void onToggleChanged(boolean rightSelected);
}
