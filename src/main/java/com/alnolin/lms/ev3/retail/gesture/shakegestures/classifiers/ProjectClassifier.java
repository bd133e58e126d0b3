package com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;

import java.io.PrintStream;
import java.util.ArrayList;

public class ProjectClassifier implements SegmentListener {
	private ProjectClass[] classes;
	private SegmentListener errorListener;
	private ArrayList<ConfusionMatrix> confusionMatrixes;
	private ProjectClassifierListener classifyListener;
	private int[][] classJoins;
	private int errors, succeses;

	/**
	 * 
	 * @param classes to be classified between
	 */
	public ProjectClassifier(ProjectClass[] classes) {
		this.classes = classes;
		this.errorListener = null;
		this.confusionMatrixes = new ArrayList<>();
		this.classifyListener = null;
		this.classJoins = null;
		errors = 0;
		succeses = 0;
	}

	/**
	 * Sets the listener for events where a segment is classified.
	 * 
	 * @param listener
	 */
	public void setClassifyListener(ProjectClassifierListener listener) {
		this.classifyListener = listener;
	}

	/**
	 * 
	 * @return The number of error events by this classifier so far.
	 */
	public int getErrorCount() {
		return errors;
	}

	/**
	 * 
	 * @return The number of successfull events by this classifier so far.
	 */
	public int getSuccesCount() {
		return succeses;
	}

	/**
	 * 
	 * @return Feature vector length
	 */
	public int getKomponentDimension() {
		// All classes are expected to share one PCA dimension; an empty class array throws here.
		return classes[0].getComponentDimension();
	}

	/**
	 * 
	 * @param listener
	 */
	public void setErrorListener(SegmentListener listener) {
		errorListener = listener;
	}

	/**
	 * 
	 * @param detailIndex
	 * @param detailValues
	 */
	public void addConfusionMatrix(int detailIndex, int[] detailValues) {
		confusionMatrixes.add(new ConfusionMatrix(2, detailIndex, detailValues));
	}

	/**
	 * prints each confusion matrix to PrintStream ps
	 * 
	 * @param ps
	 */
	public void printConfusionMatrixes(PrintStream ps) {
		for (ConfusionMatrix m : confusionMatrixes)
			m.printConfusionMatrix(ps);
	}

	/*
	 * Each cost represents the risk that the segment belongs to the corresponding
	 * class.
	 */
	public double[] calcRisks(float[][] segment) {
		double[] costs = new double[classes.length];
		for (int i = 0; i < costs.length; i++)
			costs[i] = classes[i].calcRisk(segment);
		return costs;
	}

	/**
	 * Calculate the class the segment belongs to
	 * 
	 * @param segment
	 * @param times
	 * @param details
	 */
	@Override
	public void onSegmentDiscovered(float[][] segment, int[] times, int[] details) {
		onSegmentDiscovered(segment, details);
	}

	/**
	 * Calculate the class the segment belongs to
	 * 
	 * @param segment
	 * @param details
	 */
	@Override
	public void onSegmentDiscovered(float[][] segment, int[] details) {
		double[] costs = calcRisks(segment);
		double maksRisk = -Double.MAX_VALUE;
		int choosenClass = -1;
		for (int i = 0; i < costs.length; i++) {
			// The strict comparison keeps the lowest index when scores tie. A NaN score is never
			// chosen, and if every score is NaN the listener gets -1.
			if (costs[i] > maksRisk) {
				maksRisk = costs[i];
				choosenClass = i;
			}
		}
		// A labelled segment carries its true class in details[0]; it is counted, passed to the
		// error listener when the choice is wrong, and added to each confusion matrix.
		if (details != null && details.length > 0) {
			if (details[0] == choosenClass) {
				succeses++;
			} else {
				errors++;
				if (errorListener != null)
					errorListener.onSegmentDiscovered(segment, details);
			}
			for (ConfusionMatrix m : confusionMatrixes)
				m.onClassified(details[0], choosenClass, details);
		}
		if (classifyListener != null)
			classifyListener.onSegmentClassified(choosenClass);
	}

	/*
	 * Joins class a and class b so they belong to the same class.
	 */
	public void addClassJoin(int a, int b) {
		if (classJoins != null) {
			// The array grows by one row on each join, so adding n joins copies on the order of n²
			// entries. Duplicate joins are stored again.
			int[][] newClassJoins = new int[classJoins.length + 1][2];
			for (int i = 0; i < classJoins.length; i++) {
				for (int j = 0; j < classJoins[i].length; j++)
					newClassJoins[i][j] = classJoins[i][j];
			}
			newClassJoins[classJoins.length] = new int[] { a, b };
			classJoins = newClassJoins;
		} else {
			classJoins = new int[1][2];
			classJoins[0] = new int[] { a, b };
		}
	}

	public double getSuccesrate() {
		// With no events counted, this is 0/0 and returns NaN.
		return (double) (getSuccesCount() * 100d / (double) (getSuccesCount() + getErrorCount()));
	}

	public ConfusionMatrix getConfusionMatrix(int i) {
		return confusionMatrixes.get(i);
	}

	public interface ProjectClassifierListener {
		/**
		 * Is called when a segment is classified
		 * 
		 * @param segmentClass indicates which class in the ProjectClassifier the segment
		 *               belongs to.
		 */
		public void onSegmentClassified(int segmentClass);
	}

}
