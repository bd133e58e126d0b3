package com.alnolin.lms.ev3.retail.gesture.shakegestures;

import java.lang.reflect.Array;

/**
 *	This class can hold a list of segments, including timestamps for the segments (times).
 */
public class SegmentList implements SegmentListener {
	private static final int DEFAULT_LIST_LENGTH = 100;
	private static final int DEFAULT_SEGMENT_LENGTH = 50;
	private static final int DEFAULT_SEGMENT_VECTOR_LENGTH = 3;
	private static final int DEFAULT_DETAIL_LENGTH = 5;
	private int index = 0;
	/**
	 * Storage is preallocated and oversized; lengthOfSegments and lengthOfDetails record how much
	 * of each slot is used.
	 */
	private float[][][] segmentList;//first index is the list, the second one is the index inside the segment and the third is the vector-index
	private int[] lengthOfSegments;
	private int[][] times;
	private boolean[] includesTimes;
	private int initialBuffersize;
	private int[][] segmentDetails;
	private int[] lengthOfDetails;
	
	public SegmentList() {
		this(DEFAULT_LIST_LENGTH, DEFAULT_SEGMENT_LENGTH, DEFAULT_SEGMENT_VECTOR_LENGTH, DEFAULT_DETAIL_LENGTH);
	}
	
	public SegmentList(int initialBuffersize, int segmentLength, int segmentVectorLength, int detailLength) {
		this.initialBuffersize = initialBuffersize;
		segmentList = new float[initialBuffersize][segmentLength][segmentVectorLength];
		lengthOfSegments = new int[initialBuffersize];
		times = new int[initialBuffersize][segmentLength];
		includesTimes = new boolean[initialBuffersize];
		segmentDetails = new int[initialBuffersize][detailLength];
		lengthOfDetails = new int[initialBuffersize];
	}
	
	@Override
	public void onSegmentDiscovered(float[][] segment, int[] details) {
		onSegmentDiscovered(segment, null, details);
	}
	
	@Override
	public void onSegmentDiscovered(float[][] segment, int[] times, int[] details) {
		// Widens all slots whenever a segment is at least as long as the current width; an equal
		// length adds zero columns.
		if (segment.length >= segmentList[0].length) {
			expandListsWidth(segment.length - segmentList[0].length);
		}
		if (index >= segmentList.length) {
			// Grows by the initial buffer size, so a capacity of 100 becomes 200, then 300.
			expandListsLength(initialBuffersize);
		}
		for (int i = 0; i < segment.length; i++) {
			// The vector width is not checked: a row wider than the slot throws, and a narrower
			// one leaves earlier values in the slot.
			for (int j = 0; j < segment[i].length; j++) {
				segmentList[index][i][j] = segment[i][j];
			}
		}
		lengthOfSegments[index] = segment.length;
		// Time stamps are kept only when there is one per sample; otherwise they are dropped and
		// the segment is marked as untimed.
		if (times != null && times.length == segment.length) {
			System.arraycopy(times, 0, this.times[index], 0, times.length);
			includesTimes[index] = true;
		} else {
			includesTimes[index] = false;
		}
		if (details != null && details.length > 0) {
			// Details longer than the slot's detail width throw; the detail width never grows.
			System.arraycopy(details, 0, segmentDetails[index], 0, details.length);
			lengthOfDetails[index] = details.length;
		} else {
			lengthOfDetails[index] = 0;
		}
		index++;
	}
	
	public float[][] get(int i) {
		// Copies as many components per sample as the vector length the list was built with.
		float[][] ret = new float[lengthOfSegments[i]][segmentList[i][0].length];
		for (int j = 0; j < ret.length; j++) {
			for (int k = 0; k < ret[j].length; k++) {
				ret[j][k] = segmentList[i][j][k];
			}
		}
		return ret;
	}
	
	public float[][] getSegmentIncludingTime(int i) {
		if (includesTimes[i]) {
			// Column 0 holds the time stamp, and the columns after it hold the sample components.
			float[][] ret = new float[lengthOfSegments[i]][segmentList[i][0].length + 1];
			for (int j = 0; j < ret.length; j++) {
				ret[j][0] = this.times[i][j];
			}
			for (int j = 0; j < ret.length; j++) {
				for (int k = 0; k < ret[j].length - 1; k++) {
					ret[j][k + 1] = segmentList[i][j][k];
				}
			}
			return ret;
		} else {
			// Returns null when the segment was stored without matching time stamps.
			return null;
		}
	}
	
	public int[] getDetails(int i) {
		int[] details;
		if (lengthOfDetails[i] > 0) {
			details = new int[lengthOfDetails[i]];
			System.arraycopy(segmentDetails[i], 0, details, 0, details.length);
		} else {
			// Returns null rather than an empty array when no details were stored.
			details = null;
		}
		return details;
	}
	
	public int size() {
		return index;
	}
	
	/** returns a sublist of this object
	 * 
	 * @param startIndex - index of the first segment in the sublist
	 * @param size - number of segments in the sublist
	 * @return the sublist
	 */
	public SegmentList getSublist(int startIndex, int size) {
		// Uses default capacities with this list's vector width and at least its detail width; a
		// longer segment is handled by widening the new list as it is added.
		SegmentList ret = new SegmentList(DEFAULT_LIST_LENGTH, DEFAULT_SEGMENT_LENGTH,
				segmentList[0][0].length,
				Math.max(DEFAULT_DETAIL_LENGTH, segmentDetails[0].length));
		for (int i = startIndex; i < startIndex + size; i++) {
			ret.onSegmentDiscovered(get(i), getTimes(i), getDetails(i));
		}
		return ret;
	}
	
	private void expandListsLength(int additionalSize) {
		float[][][] newSegmentList = new float[segmentList.length + additionalSize][segmentList[0].length][segmentList[0][0].length];
		int[] newLengthOfSegments = new int[segmentList.length + additionalSize];
		int[][] newTimes = new int[segmentList.length + additionalSize][segmentList[0].length];
		boolean[] newIncludesTimes = new boolean[segmentList.length + additionalSize];
		int[][] newSegmentDetails = new int[segmentList.length + additionalSize][this.segmentDetails[0].length];
		int[] newLengthOfDetails = new int[segmentList.length + additionalSize];
		// Copies every slot, including unused ones, so the cost grows with capacity, not with
		// size.
		for (int i = 0; i < segmentList.length; i++) {
			for (int j = 0; j < segmentList[i].length; j++) {
				System.arraycopy(segmentList[i][j], 0, newSegmentList[i][j], 0, segmentList[i][j].length);
			}
		}
		System.arraycopy(lengthOfSegments, 0, newLengthOfSegments, 0, lengthOfSegments.length);
		for (int i = 0; i < times.length; i++) {
			System.arraycopy(times[i], 0, newTimes[i], 0, times[i].length);
		}
		System.arraycopy(includesTimes, 0, newIncludesTimes, 0, includesTimes.length);
		for (int i = 0; i < segmentDetails.length; i++) {
			System.arraycopy(segmentDetails[i], 0, newSegmentDetails[i], 0, segmentDetails[i].length);
		}
		System.arraycopy(lengthOfDetails, 0, newLengthOfDetails, 0, lengthOfDetails.length);
		segmentList = newSegmentList;
		lengthOfSegments = newLengthOfSegments;
		times = newTimes;
		includesTimes = newIncludesTimes;
		segmentDetails = newSegmentDetails;
		lengthOfDetails = newLengthOfDetails;
	}
	
	//is only called when a segment at least as long as the current segment width is added to the segmentList
	private void expandListsWidth(int w) {
		// Only the sample count per slot grows; the vector length and the detail width stay fixed.
		float[][][] newSegmentList = new float[segmentList.length][segmentList[0].length + w][segmentList[0][0].length];
		int[][] newTimes = new int[segmentList.length][segmentList[0].length + w];
		for (int i = 0; i < segmentList.length; i++) {
			for (int j = 0; j < segmentList[i].length; j++) {
				System.arraycopy(segmentList[i][j], 0, newSegmentList[i][j], 0, segmentList[i][j].length);
			}
		}
		for (int i = 0; i < times.length; i++) {
			System.arraycopy(times[i], 0, newTimes[i], 0, times[i].length);
		}
		segmentList = newSegmentList;
		times = newTimes;
	}

	public int[] getTimes(int segmentIndex) {
		int[] ret;
		if (!includesTimes[segmentIndex]) {
			ret = null;
		} else {
			ret = new int[lengthOfSegments[segmentIndex]];
			System.arraycopy(times[segmentIndex], 0, ret, 0, lengthOfSegments[segmentIndex]);
		}
		return ret;
	}
	
	public SegmentList getSubListCopy(int startIndex, int size) {
		// Sizes the copy from the source's slot dimensions, so the copy starts with the same
		// width.
		SegmentList ret = new SegmentList(size, segmentList[startIndex].length, segmentList[startIndex][0].length, segmentDetails[startIndex].length);
		for (int i = startIndex; i < startIndex + size; i++) {
			ret.onSegmentDiscovered(this.get(i), this.getTimes(i), this.getDetails(i));
		}
		return ret;
	}
}
