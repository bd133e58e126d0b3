/*
 * Callback interface delivering one int value on left/right change.
 */
package com.alnolin.lms.ev3.retail.custom.view;

public interface OneAxisTiltLeftRightListener {
	public void onOneAxisTiltLeftRightChanged(int value);
}
