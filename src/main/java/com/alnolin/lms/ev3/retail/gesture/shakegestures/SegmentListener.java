package com.alnolin.lms.ev3.retail.gesture.shakegestures;

public interface SegmentListener {
	/**
	 * Adds a segment without time stamps.
	 */
	public void onSegmentDiscovered(float[][] segment, int[] details);
	
	/** To add time stamps for the segment
	 * 
	 * @param segment - each row is a sample in the segment and the length of the row must be the same as the length of
	 * 		the time array.
	 * @param times - time stamps, has the same length as the segment.
	 * @param details - extra information for the segment
	 */
	public void onSegmentDiscovered(float[][] segment, int[] times, int[] details);
	
}
