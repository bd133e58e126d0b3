/*
 * Callback that delivers a discovered feature vector together with its details.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures;

public interface FeatureVectorListener {
	public void onFeatureVectorDiscovered(double[] vector, int[] details);
}
