/*
 * Holds a sample time given at construction and a list of segment listeners that can be added or
 * cleared. A segment that arrives without times is handed to the three-argument handler with null
 * times.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;

import java.io.PrintStream;
import java.util.ArrayList;

public class SegmentSampletimeNormalizer implements SegmentListener {
	
	private PrintStream ps;
	private int sampleTime;
	private ArrayList<SegmentListener> listeners;
	
	public SegmentSampletimeNormalizer(int sampleTime) {
		this.sampleTime = sampleTime;
		listeners = new ArrayList<SegmentListener>();
	}
	
	public void addListener(SegmentListener l) {
		listeners.add(l);
	}
	
	public void clearListeners() {
		listeners.clear();
	}

	@Override
	public void onSegmentDiscovered(float[][] segment, int[] details) {
		onSegmentDiscovered(segment,null, details);
		
	}

	@Override
	public void onSegmentDiscovered(float[][] segment, int[] times,
			int[] details) {
		
	}

}
