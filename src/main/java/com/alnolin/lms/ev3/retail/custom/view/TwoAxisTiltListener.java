/*
 * Callback interface delivering two ints, left and right, per change.
 */
package com.alnolin.lms.ev3.retail.custom.view;

public interface TwoAxisTiltListener {
	public void onTwoAxisTiltChanged(int left, int right);
}
