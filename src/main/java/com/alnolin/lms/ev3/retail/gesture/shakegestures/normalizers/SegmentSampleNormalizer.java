/*
 * Resamples a segment to a fixed number of samples by linear interpolation along its time stamps,
 * keeping the first and last samples as they are. Both the listener path and normalize go through
 * simpleTimedAvgStretch. Listeners also receive the new evenly spaced times, whereas normalize
 * returns only the samples. An optional PrintStream receives a trace of each interpolation step.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Normalizes segment to length nrOfSamples by calculating a weighted average of two samples before and after
 * the correct index in the input array
 */
public class SegmentSampleNormalizer implements SegmentListener {

	private PrintStream ps;
	private int nrOfSamples;
	private ArrayList<SegmentListener> listeners;

	public SegmentSampleNormalizer(int nrOfSamples) {
		this.nrOfSamples = nrOfSamples;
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
		onSegmentDiscovered(segment, null, details);
	}

	@Override
	public void onSegmentDiscovered(float[][] segment, int[] times,
			int[] details) {
		SampleNormReturn ret = simpleTimedAvgStretch(segment, times);
		for (SegmentListener l : listeners) { 
			l.onSegmentDiscovered(ret.segment, ret.times, details);
		}
	}

	/**
	 * Passing null turns off the trace output of log and logln.
	 */
	public void setLogger(PrintStream ps) {
		this.ps = ps;
	}

	private void logln(String ln) {
		if (ps != null)
			ps.println(ln);
	}

	private void log(String s) {
		if (ps != null)
			ps.print(s);
	}
	
	/**
	 * Variant for evenly spaced input. The input step is lastTime/(length−1), and the bracketing
	 * sample is found from multiples of that step instead of from the times array. The step is
	 * rounded to an int before it is used as the divisor.
	 */
	private SampleNormReturn simpleSampleAvgStretch(float[][] segment, int[] times, int samples) {
		float[][] retSegment = new float[samples][segment[0].length];
		int[] retTimes = new int[samples];

		float sampleTime = (float)times[times.length-1] / (float)(segment.length-1);
		float scaledSampleTime = (float)times[times.length-1] / (float)(samples-1);

		// Copy the first one:
		System.arraycopy(segment[0], 0, retSegment[0], 0, segment[0].length);

		int tIndex = 1;
		for (int i = 1; i < retSegment.length-1; i++) {
			float currentTime = (i*scaledSampleTime);
			retTimes[i] = Math.round(currentTime);

			while((tIndex)* sampleTime < currentTime)
				tIndex++;
			logln("sammple " + (i+1) + " is between " + (tIndex) + " and " + (tIndex+1) + "(" +  ((tIndex-1)* sampleTime) +
					"<" + currentTime + "<="  + (tIndex* sampleTime) + ")");

			int stepTime = Math.round(tIndex * sampleTime - (tIndex-1)* sampleTime);

			float afterFactor = (float)(currentTime - (tIndex-1)* sampleTime)/(float)stepTime;
			float beforeFactor = (1 - afterFactor);
			for (int j = 0; j < retSegment[i].length; j++) {
				retSegment[i][j] = segment[tIndex-1][j] * beforeFactor + segment[tIndex][j] * afterFactor;
			}
			log("include " + beforeFactor + " before and "+ afterFactor + " after! = ");
			for (int j = 0; j < retSegment[i].length; j++) {
				log(retSegment[i][j] + ",");
			}
			logln("");
		}
		// Copy the last one
		System.arraycopy(segment[segment.length-1], 0, retSegment[retSegment.length-1], 0, segment[segment.length-1].length);
		retTimes[retTimes.length-1] = times[times.length-1];
		return new SampleNormReturn(retSegment, retTimes);
	}

	public float[][] normalize(float[][] segment, int[] times) {
		SampleNormReturn ret = simpleTimedAvgStretch(segment, times);
		return ret.segment;
	}

	private class SampleNormReturn {
		public float[][] segment;
		public int[] times;
		public SampleNormReturn(float[][] segment, int[] times) {
			this.segment = segment;
			this.times = times;
		}
	}

	private SampleNormReturn simpleTimedAvgStretch(float[][] segment, int[] times) {
		// When no times are given (onSegmentDiscovered(segment, details) passes null, and so may
		// normalize for a segment stored without times), the sample indices are used as evenly
		// spaced times.
		if (times == null) {
			times = new int[segment.length];
			for (int k = 0; k < times.length; k++)
				times[k] = k;
		}
		// nrOfSamples sets the output length, and the axis count comes from the first input row.
		float[][] retSegment = new float[nrOfSamples][segment[0].length];
		int[] retTimes = new int[nrOfSamples];

		// Targets run from 0 to the last time in equal steps, so times are taken as relative to a
		// first sample at 0, and retTimes[0] stays 0. Example: times {0,10,30} with nrOfSamples 3
		// give a step of 15.
		float scaledSampleTime = (float)times[times.length-1] / (float)(nrOfSamples-1);

		// Copy the first one:
		System.arraycopy(segment[0], 0, retSegment[0], 0, segment[0].length);

		int tIndex = 1;
		for (int i = 1; i < retSegment.length-1; i++) {
			float currentTime = (i*scaledSampleTime);
			retTimes[i] = Math.round(currentTime);

			// tIndex only moves forward because the targets increase, so it ends at the first
			// input sample at or after the target. For the target 15 above it stops at index 2,
			// time 30.
			while((times[tIndex] < currentTime))
				tIndex++;
			logln("sammple " + (i+1) + " is between " + (tIndex) + " and " + (tIndex+1) + "(" +  (times[tIndex-1]) +
					"<" + currentTime + "<="  + (times[tIndex]) + ")");

			int stepTime = times[tIndex] - times[tIndex-1];

			// The later sample's weight is the target's share of the bracket: (15−10)/20 = 0.25,
			// so the output is 0.75·segment[1] + 0.25·segment[2].
			float afterFactor = (float)(currentTime - times[tIndex-1])/(float)stepTime;
			float beforeFactor = (1 - afterFactor);
			for (int j = 0; j < retSegment[i].length; j++) {
				retSegment[i][j] = segment[tIndex-1][j] * beforeFactor + segment[tIndex][j] * afterFactor;
			}
			log("include " + beforeFactor + " before and "+ afterFactor + " after! = ");
			for (int j = 0; j < retSegment[i].length; j++) {
				log(retSegment[i][j] + ",");
			}
			logln("");
		}
		// Copy the last one
		System.arraycopy(segment[segment.length-1], 0, retSegment[retSegment.length-1], 0, segment[segment.length-1].length);
		retTimes[retTimes.length-1] = times[times.length-1];
		return new SampleNormReturn(retSegment, retTimes);
	}
}
