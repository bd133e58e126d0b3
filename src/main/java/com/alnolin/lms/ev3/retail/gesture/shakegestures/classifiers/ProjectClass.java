package com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers.SegmentDTWNormalizer;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers.SegmentToFeatureVector;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.pca.FeatureVectorPCATransformer;

/**
 * A class using DTW and Baysian classification to calculate what class it
 * belongs to.
 *
 */
public class ProjectClass {
	private SegmentDTWNormalizer dtwNormalizer;
	private FeatureVectorPCATransformer pcaTransformation;
	private BaysianClass baysianClass;

	/**
	 * 
	 * @param dtwNormalizer     normalizer that warps segments for this class
	 * @param pcaTransformation the PCA transformation used for this class
	 * @param baysianClass      Frequency densities for this class
	 * 
	 */
	public ProjectClass(SegmentDTWNormalizer dtwNormalizer, FeatureVectorPCATransformer pcaTransformation,
			BaysianClass baysianClass) {
		this.dtwNormalizer = dtwNormalizer;
		this.pcaTransformation = pcaTransformation;
		this.baysianClass = baysianClass;
	}

	/**
	 * 
	 * @param segment
	 * @return Risk that the segment belongs to this class
	 */
	public double calcRisk(float[][] segment) {
		// The segment is first warped to this class's reference length, so the feature vector size
		// matches what pcaTransformation expects.
		float[][] normalizedSegment = dtwNormalizer.warpSegment(segment);
		double[] segmentVector = SegmentToFeatureVector.segmentToDoubleVector(normalizedSegment);
		double[] featureVector = pcaTransformation.transformFeatureVector(segmentVector);
		// The result is a score where a larger value means a better match, since ProjectClassifier
		// picks the class with the highest value.
		return baysianClass.calcRisk(featureVector);
	}

	public int getComponentDimension() {
		return pcaTransformation.getComponentDimension();
	}
}
