/*
 * Collects feature vectors with their integer details into the rows of growable arrays, and
 * computes the per-dimension mean, variance, standard deviation and covariance over them. Vectors
 * arrive through the listener callback or add, which copies each one into the next free row and
 * widens capacity in steps of twenty. The statistics are computed on first request and cached in
 * fields. Every add clears that cache, so the next request recomputes from all rows. Row widths
 * are fixed by the first vector and details, so later ones must be no longer.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures;

import java.lang.reflect.Array;
import java.util.Arrays;

public class FeatureVectorList implements FeatureVectorListener {
	
	private static final int DEFAULT_LENGTH = 20;
	/**
	 * Rows 0 to currentListIndex-1 hold data; rows past that are spare capacity and stay zero.
	 */
	private double[][] dataList;
	private int[][] detailList;
	private double[] stdDiviation;
	private double[] variance;
	private double[][] covarianceMatrix;
	private double[] mean;
	private int currentListIndex;
	
	public FeatureVectorList() {
		invalidateStats();
		currentListIndex = 0;
	}
	
	/** All the stats must be deleted, since they are no
	 * longer valid.
	 */
	private void invalidateStats() {
		mean = null;
		variance = null;
		stdDiviation = null;
		covarianceMatrix = null;
	}

	@Override
	public void onFeatureVectorDiscovered(double[] vector, int[] details) {
		add(vector, details);
	}
	
	public void add(double[] vector, int[] details) {
		if (dataList == null) {
			// Allocated on the first add so that row widths match the first vector's and details'
			// lengths; a longer later array makes the arraycopy below throw.
			dataList = new double[DEFAULT_LENGTH][vector.length];
			detailList = new int[DEFAULT_LENGTH][details.length];
			currentListIndex = 0;
		}
		if (currentListIndex >= dataList.length) {
			// Grows by twenty rows, e.g. the 21st add raises capacity from 20 to 40.
			expandList(DEFAULT_LENGTH);
		}
		System.arraycopy(vector, 0, dataList[currentListIndex], 0, vector.length);
		System.arraycopy(details, 0, detailList[currentListIndex], 0, details.length);
		//must delete stats, since they are no longer valid
		invalidateStats();
		currentListIndex++;
	}

	public void addAll(FeatureVectorList list) {
		for (int i = 0; i < list.size(); i++) {
			add(list.get(i), list.getDetails(i));
		}
		
	}
	
	private void expandList(int increseSize) {
		//copy
		double[][] newDataList = new double[dataList.length + increseSize][dataList[0].length];
		int[][] newDetailList = new int[newDataList.length][detailList[0].length];
		// Only filled rows are copied; the new spare rows stay zero.
		for (int i = 0; i < currentListIndex; i++) {
			System.arraycopy(dataList[i], 0, newDataList[i], 0, dataList[0].length);
			System.arraycopy(detailList[i], 0, newDetailList[i], 0, detailList[0].length);
		}
		//remove old lists
		dataList = newDataList;
		detailList = newDetailList;		
	}
	
	public double[] get(int i) {
		//return a copy, just to be sure that no errors occur (a bit slow perhaps)
		return Arrays.copyOf(dataList[i], dataList[i].length);
	}
	
	public int getDimension() {
		// Needs at least one add first; before that dataList is null and this throws.
		return dataList[0].length;
	}
	
	public int[] getDetails(int i) {
		return Arrays.copyOf(detailList[i], detailList[i].length);
	}
	
	public int size() {
		return currentListIndex;
	}
	
	public double[][] getDataArray() {
		double[][] retArray = new double[this.size()][this.getDimension()];
		for (int i = 0; i < retArray.length; i++) {
			System.arraycopy(dataList[i], 0, retArray[i], 0, this.getDimension());

		}
		return retArray;
	}
	public double[] getStdDiviation() {
		if (stdDiviation == null) {
			stdDiviation = new double[getDimension()];
			// Also stores the mean in the field, so a later getVariance reuses it.
			mean = getMean();
			Arrays.fill(stdDiviation, 0.0);
			for (int i = 0; i < getDimension(); i++) { 
				for (int j = 0; j < size(); j++) {
					double diff = dataList[j][i] - mean[i];
					stdDiviation[i] += diff * diff;
				}
				// Divides by size minus one, the sample form, as getVariance and
				// getCovarianceMatrix also do.
				stdDiviation[i] = Math.sqrt(stdDiviation[i] /(this.size() - 1));
			}
			return stdDiviation;
		} else {
			return stdDiviation;
		}
	}
	
	public double[] getVariance() {
		if (variance == null) {
			variance = new double[dataList[0].length];
			Arrays.fill(variance, 0.0);
			if (mean == null) {
				// getMean fills the mean field, which the loop below reads.
				getMean();
			}
			for (int i = 0; i < getDimension(); i++) { 
				for (int j = 0; j < size(); j++) {
					double helpSum;
					helpSum = dataList[j][i] - mean[i];
					variance[i] += helpSum * helpSum;
				}
				variance[i] = variance[i] / (this.size() - 1);
			}
			return variance;
		} else {
			return variance;
		}
	}
	
	public double[] getMean() {
		if (mean == null) {
			mean = new double[dataList[0].length];
			Arrays.fill(mean, 0.0);
			for (int i = 0; i < getDimension(); i++) { 
				for (int j = 0; j < size(); j++) {
					mean[i] += dataList[j][i];
				}
				mean[i] /= this.size();
			}
			return mean;
		} else {
			return mean;
		}
	}
	
	public double[][] getCovarianceMatrix() {
		if (covarianceMatrix == null) {
			// This local shadows the field; getMean both returns the mean and caches it.
			double[] mean = getMean();
			covarianceMatrix = new double[mean.length][mean.length];
			for (int i = 0; i < covarianceMatrix.length; i++) {
				Arrays.fill(covarianceMatrix[i], 0.0);
			}
			for (int i = 0; i < covarianceMatrix.length; i++) {
				for (int j = 0; j < covarianceMatrix[0].length; j++) {
					for (int n = 0; n < size(); n++) {
						// Entry i,j sums the products of deviations, so diagonal entries equal the
						// getVariance values.
						covarianceMatrix[i][j] += (dataList[n][i] - mean[i]) * (dataList[n][j] - mean[j]);
		
					}
					covarianceMatrix[i][j] /= (this.size() - 1.0);
				}
			}
			return covarianceMatrix;
		} else {
			return covarianceMatrix;
		}
	}
	
	/** returns matlab-string for use in Matlab
	 * 
	 * @return Matlab-String
	 */
	public String getMatlabDeclaration() {
		// For vectors {1,2} and {3,4} this builds "[1.0 2.0;3.0 4.0]", with spaces between
		// components and semicolons between rows.
		String ret = "[";
		for (int i = 0; i < size(); i++) {
			for (int j = 0; j < getDimension(); j++) {
				ret += dataList[i][j];
				if (j < getDimension() - 1) {
					ret += " ";
				}
			}
			if (i < size() - 1) {
				ret += ";";
			}
		}
		ret += "]";
		return ret;
	}
}
