/*
 * Warps each incoming segment onto a stored model with DTWCostMatrix.warpSegment and forwards the
 * warped segment, with the same details, to every registered listener. The model and the
 * Sakoe-Chiba bandwidth are set at construction, and the bandwidth can be changed later. Both the
 * listener path and warpSegment use them. The static findBestModel and createFrom pick a model
 * from a SegmentList by the smallest worst-case DTW cost. getJavaDeclaration prints the normalizer
 * as Java source that rebuilds the same model.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentList;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers.DTWCostMatrix;

import java.util.ArrayList;

/**
 * Warps incoming segments onto a DTW model and passes the warped segments on to its listeners.
 */
public class SegmentDTWNormalizer implements SegmentListener {
	private float[][] dtwModel;
	private float sakoeChibaBandwidth;
	private ArrayList<SegmentListener> listners;
	public static final float DEFAULT_SAKOE_CHIBA_BANDWIDTH = 0.1f;
	public static final int DEFAULT_SAMPLE_SIZE = 20;
	
	public SegmentDTWNormalizer(float[][] dtwModel) {
		// Uses a bandwidth of 1.0.
		this(dtwModel, 1.0f);
	}
	
	public SegmentDTWNormalizer(float[][] dtwModel, float sakoeChibaBandwidth) {
		this.dtwModel = dtwModel;
		this.sakoeChibaBandwidth = sakoeChibaBandwidth;
		listners = new ArrayList<SegmentListener>();
	}
	
	public void setSakoeShibaBandwidth(float sakoeChibaBandwidth) {
		this.sakoeChibaBandwidth = sakoeChibaBandwidth;
	}
	
	public void addListener(SegmentListener l) {
		listners.add(l);
	}
	
	public void clearListners() {
		listners.clear();
	}
	
	public float[][] warpSegment(float[][] segment) {
		return DTWCostMatrix.warpSegment(segment, dtwModel, sakoeChibaBandwidth);
	}
	
	public float[][] getModel() {
		return dtwModel;
	}
	
	@Override
	public void onSegmentDiscovered(float[][] segment, int[] details) {
		// Both checks run before warping, so a normalizer built by createFrom from an empty list,
		// which has a null model, fails here on its first segment.
		if (dtwModel == null)
			throw new IllegalArgumentException("Model is null!");
		if (segment == null)
			throw new IllegalArgumentException("Segment is null!");
		float[][] normalizedSegment = DTWCostMatrix.warpSegment(segment, dtwModel, sakoeChibaBandwidth); 
		// Every listener gets the same warped array through the two-argument handler, so times are
		// not passed any further.
		for (SegmentListener l : listners) {
			l.onSegmentDiscovered(normalizedSegment, details);
		}
	}

	@Override
	public void onSegmentDiscovered(float[][] segment, int[] times,
			int[] details) {
		// Times are ignored; DTWCostMatrix works on sample indexes only.
		onSegmentDiscovered(segment, details);
	}

	/**
	 * Finds the best model: the segment whose maximal DTW cost to all segments of the list is minimal.
	 * 
	 * @param segments List of segments to find a model among.
	 * @param sampleSize Number of samples each candidate model is resampled to, or 0 or less to use it as is.
	 * @param sakoeChibaBandwidth The Sakoe-Chiba bandwidth used by DTW
	 * @return The best model found.
	 */
	public static float[][] findBestModel(SegmentList segments, int sampleSize, float sakoeChibaBandwidth) {
		return findBestModel(segments, sampleSize, sakoeChibaBandwidth, segments.size());
	}

	public static float[][] findBestModel(SegmentList segments, int sampleSize, float sakoeChibaBandwidth,  int nrOfSegmentsFromList) {
		float[][] retModel = null;
		double minimalMaxCost = Double.MAX_VALUE;
		double[][] segmentCostMatrix = new double[segments.size()][segments.size()];
		// Only the first nrOfSegmentsFromList segments are tried as models, but each candidate is
		// scored against every segment in the list, itself included.
		for (int i = 0; i < segmentCostMatrix.length && i < nrOfSegmentsFromList; i++) {
			double maxCost = 0;
			float[][] model = null;
			// With a positive sampleSize the candidate is resampled using the segment's stored
			// times. Otherwise the stored array itself becomes the model and is shared with the
			// list.
			if (sampleSize > 0) {
				SegmentSampleNormalizer norm = new SegmentSampleNormalizer(sampleSize);
				model = norm.normalize(segments.get(i), segments.getTimes(i));
			}
			else
				model = segments.get(i);
			for (int j = 0; j < segmentCostMatrix[i].length; j++) {
				segmentCostMatrix[i][j] = new DTWCostMatrix(segments.get(j), model, sakoeChibaBandwidth, true).getDTWCost();
				if (segmentCostMatrix[i][j] > maxCost)
					maxCost = segmentCostMatrix[i][j];
			}
			// The strict comparison keeps the earliest candidate on ties: for maximal costs 5, 3
			// and 3, the model from index 1 is returned. An empty list or a limit of 0 leaves the
			// result null.
			if (maxCost < minimalMaxCost) {
				minimalMaxCost = maxCost;
				retModel = model;
			}
		}
		return retModel;
	}
	
	public static SegmentDTWNormalizer createFrom(SegmentList segments, int sampleSize, float sakoeChibaBandwidth,
			int nrOfSegmentsFromList) {
		float[][] dtwModel = findBestModel(segments, sampleSize, sakoeChibaBandwidth, nrOfSegmentsFromList);
		return new SegmentDTWNormalizer(dtwModel, sakoeChibaBandwidth);
	}
	
	public static SegmentDTWNormalizer createFrom(SegmentList segments, int sampleSize, float sakoeChibaBandwidth) {
		return createFrom(segments, sampleSize, sakoeChibaBandwidth, segments.size());
	}
	
	public String getJavaDeclaration() {
		// Produces text such as "new SegmentDTWNormalizer(new float[][]{...},0.1f)", which matches
		// the two-argument constructor.
		String ret =  "new " + SegmentDTWNormalizer.class.getSimpleName() +"(";
		ret += getDTWModelJavaDeclaration();
		ret += "," + sakoeChibaBandwidth + "f)";
		return ret;
	}
	
	public String getDTWModelJavaDeclaration() {
		String ret = "new float[][]{";
		// Builds nested initializers row by row, appending "f" to each value and commas only
		// between elements; the model {{1,2},{3,4}} gives "new
		// float[][]{{1.0f,2.0f},{3.0f,4.0f}}".
		for (int i = 0; i < dtwModel.length; i++) {
			ret += "{";
			for (int j = 0; j < dtwModel[i].length; j++) {
				ret += dtwModel[i][j] + "f";
				if (j < dtwModel[i].length - 1)
					ret += ",";
			}
			ret += "}";
			if (i < dtwModel.length - 1)
				ret += ",";
		}
		return ret += "}";
	}
}
