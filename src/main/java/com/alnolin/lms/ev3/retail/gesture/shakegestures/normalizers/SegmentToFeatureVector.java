/*
 * Flattens each incoming segment row by row into a double vector and hands it, with the details,
 * to every feature vector listener. The times are not used.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.FeatureVectorListener;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;

import java.util.ArrayList;

/**
 * Used to transform a Fx3 segment, containing F 3-dimensional accelerometer samples,
 * to an D=F*3 feature vector of 3*F elements.
 */
public class SegmentToFeatureVector implements SegmentListener {
	
	ArrayList<FeatureVectorListener> listeners = new ArrayList<FeatureVectorListener>();
	
	public void addListener(FeatureVectorListener l) {
		listeners.add(l);
	}
	
	public void clearListeners() {
		listeners.clear();
	}
	
	public static double[] segmentToDoubleVector(float[][] segment) {
		// Sample i, axis j lands at index i·columns + j, so {{1,2,3},{4,5,6}} becomes
		// [1,2,3,4,5,6]. The column count comes from the first row.
		double[] vector = new double[segment.length * segment[0].length];
		for (int sampleIndex = 0; sampleIndex < segment.length; sampleIndex++) {
			for (int axleIndex = 0; axleIndex < segment[0].length; axleIndex++) {
				vector[segment[0].length * sampleIndex + axleIndex] = segment[sampleIndex][axleIndex]; 
			}
		}
		return vector;
	}

	@Override
	public void onSegmentDiscovered(float[][] segment, int[] details) {
		onSegmentDiscovered(segment, null, details);
	}

	@Override
	public void onSegmentDiscovered(float[][] segment, int[] times,
			int[] details) {
		for (FeatureVectorListener l : listeners) {
			// A fresh vector is built for each listener, so listeners do not share one array.
			l.onFeatureVectorDiscovered(segmentToDoubleVector(segment), details);
		}
	}

}
