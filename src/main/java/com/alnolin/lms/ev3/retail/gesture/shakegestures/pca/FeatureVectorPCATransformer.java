package com.alnolin.lms.ev3.retail.gesture.shakegestures.pca;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.FeatureVectorList;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.FeatureVectorListener;

import java.util.ArrayList;

/**
 * Implements a PCA transformer listener that takes the eigen vectors and
 * mean vector of a PCA toolchain and transforms given feature vectors in 
 * to its eigen space.
 *
 */
public class FeatureVectorPCATransformer implements FeatureVectorListener {
	
	// PCA mean vector
	private double[] pcaMeanVector;
	// PCA eigen vectors
	private Matrix pcaEigenVectors;
	
	// Registered listeners
	private ArrayList<FeatureVectorListener> listeners;
	
	/**
	 * Creates a new PCA feature vector transformer.
	 * 
	 * @param pcaMeanVector The mean vector of the feature vectors
	 * @param pcaEigenVectors The eigen vectors spanning the feature eigenspace
	 */
	public FeatureVectorPCATransformer(double[] pcaMeanVector, Matrix pcaEigenVectors) {
		
		this.pcaMeanVector = pcaMeanVector;
		// Stored transposed, so getComponentDimension reports the number of selected eigenvectors
		// (rows of the transpose are the original columns) only if the caller passes one
		// eigenvector per column.
		this.pcaEigenVectors = pcaEigenVectors.transpose(); // Transpose for later use
		listeners = new ArrayList<FeatureVectorListener>();
	}
	
	
	/**
	 * Removes all listeners.
	 */
	public void clearListeners() {
		listeners.clear();
	}
	
	
	/** 
	 * Adds a listener.
	 * 
	 * @param l The listener to add
	 */
	public void addListener(FeatureVectorListener l) {
		listeners.add(l);
	}
	
	
	/**
	 * Returns the dimension of the feature component vector.
	 * 
	 * @return The dimension of the feature component vector
	 */
	public int getComponentDimension() {
		
		// After the transpose in the constructor this is the column count of the matrix passed in, so
		// it depends on the orientation the caller used.
		return pcaEigenVectors.getRowDimension();
	}
	
	
	/** 
	 * Used by the listener interface, transforms given feature vector via the 
	 * trained eigenvectors in its coefficient vector and notifies all 
	 * registered listeners. 
	 * 
	 * @param featureVector The feature vector to transform and propagate
	 * @param details Feature details
	 */
	public void onFeatureVectorDiscovered(double[] featureVector, int[] details) {
		
		double[] result = transformFeatureVector(featureVector);
		
		for (FeatureVectorListener l : listeners) {
			// Every listener receives the same result array, so a listener that modifies it
			// changes what later listeners see.
			l.onFeatureVectorDiscovered(result, details);
		}
	}
	
	
	/**
	 * Transforms a feature vector in to the current Eigenspace.
	 * 
	 * @param featureVector The feature vector to transform
	 * @return The transformed feature vector
	 */
	public double[] transformFeatureVector(double[] featureVector) {
		
		return PCA.transformVector(featureVector, pcaMeanVector, pcaEigenVectors, true);
	}
	
	
	/**
	 * Transforms a list of feature vectors in to the current Eigenspace.
	 * 
	 * @param featureVectors The list of feature vectors to transform
	 * @return The transformed feature vector
	 */	
	public FeatureVectorList transformFeatureVector(FeatureVectorList featureVectors) {
		
		return PCA.transformVectors(featureVectors, pcaMeanVector, pcaEigenVectors, true);
	}
	
	
	/**
	 * Transforms a array of list of feature vectors in to the current Eigenspace.
	 * 
	 * @param featureVectors The array of lists of feature vectors to transform
	 * @return The transformed feature vector
	 */		
	public FeatureVectorList[] transformFeatureVectors(FeatureVectorList[] featureVectors) {
		
		return PCA.transformVectors(featureVectors, pcaMeanVector, pcaEigenVectors, true);
	}
	
	
	/**
	 * Helper function that initiates the classes PCA machine by adapting the
	 * feature space via training on the specified feature vector lists.
	 * 
	 * @param featureVectorLists the training feature vectors
	 * @param varianceCoverage the minimum coverage of the variance that this PCA
	 * machine has to cover by adapting to the given feature vectors in percent
	 * (e.g. 98)
	 * @return A new FeatureVectorPCATransformer instance trained to the given
	 * feature vectors
	 */
	public static FeatureVectorPCATransformer trainPCA_JValue(FeatureVectorList[] featureVectorLists , int varianceCoverage) 
	{
		FeatureVectorList completeList = new FeatureVectorList();
		// All class lists are merged so mean and covariance come from the whole training set,
		// while the J values below still see the lists separately.
		for (int i = 0; i < featureVectorLists.length; i++) {
			
			completeList.addAll(featureVectorLists[i]);
		}
		
		//Get the covariance of the new completeList
		Matrix covMatrix = new Matrix(completeList.getCovarianceMatrix());
		// Only real eigenvalues are kept; for a symmetric covariance matrix the decomposition
		// yields real values, with eigenvectors as the columns of V.
		EigenvalueDecomposition eig = covMatrix.eig();
		double[] eigenValues = eig.getRealEigenvalues();
		Matrix eigenVectors = eig.getV();
		//calculate J-Values for all Feature-Vector-Lists
		double[] jValues = PCA.calcJValues(eigenVectors, eigenValues, featureVectorLists);
		//sort J-Values:
		int[] sortedJValues = PCA.getSortedIndexes(jValues);
		//get the number of eigenVectors we need to get our desired variance-coverage
		double eigenValueSum = 0;
		// The total is over all eigenvalues, so each term below is that component's share of the
		// full variance in percent.
		for (int i = 0; i < eigenValues.length; i++) {
			//not sure if its right JUST to take the eigenValues or if we need 
			//the jValues here and its correct to access them here
			eigenValueSum += eigenValues[i];
		}
		int nrOfFeatures = 0;
		double coverage = 0;
		// Components are taken in J value order, not eigenvalue order, until the summed variance
		// share reaches varianceCoverage. With eigenvalues 6, 3, 1 and J order 1, 0, 2, a coverage
		// of 90 takes 30 then 90 percent, selecting two components. The length bound stops the
		// loop if rounding keeps coverage just under 100.
		while ((coverage < varianceCoverage) && nrOfFeatures < eigenValues.length) {
			//see above... not sure, if we take eigenValue, or jValue here:
			int currentInd = sortedJValues[nrOfFeatures];
			coverage = coverage + (eigenValues[currentInd] / eigenValueSum) * 100.0;
			nrOfFeatures++;
		}
		
		int[] selectedEigenvektorIndexes = new int[nrOfFeatures];
		for (int i = 0; i < selectedEigenvektorIndexes.length; i++) {
			selectedEigenvektorIndexes[i] = sortedJValues[i];
		}
		//get the eigenvectors with the best direcction:
		Matrix selectedEigenvectors = eigenVectors.getMatrix(0, eig.getV().getRowDimension() - 1, selectedEigenvektorIndexes);
		
		// Create a new PCA feature vector transformation listener
		FeatureVectorPCATransformer pca = new FeatureVectorPCATransformer(completeList.getMean(), selectedEigenvectors);
		
		// Return pca machine
		return pca;
	}
	
}
