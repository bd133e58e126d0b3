/*
 * Callback interface delivering one int value on front/back change.
 */
package com.alnolin.lms.ev3.retail.custom.view;

public interface OneAxisTiltFrontBackListener {
	public void onOneAxisTiltFrontBackChanged(int value);
}
