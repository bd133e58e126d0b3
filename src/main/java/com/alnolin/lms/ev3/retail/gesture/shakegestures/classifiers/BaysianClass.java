/*
 * Models one class as a multivariate Gaussian for a discriminant classifier. The constructor
 * stores the mean column vector and the covariance matrix, and it precomputes the inverse
 * covariance and half the log-determinant. calcRisk then uses those values to score a sample: the
 * score is -0.5 times the squared Mahalanobis distance, minus that constant, so a higher score
 * means a closer match. getJavaDeclaration prints Java source that rebuilds an equal instance
 * through the array-based constructor.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers;

import Jama.LUDecomposition;
import Jama.Matrix;

import java.io.Serializable;

public class BaysianClass implements Serializable{

	private static final long serialVersionUID = -8194320820398346779L;

	protected double val;
	
	protected String name;

	protected Matrix meanVector;
	
	protected Matrix covarianceMatrix;
	
	protected Matrix inverseCovarianceMatrix;
	
	public BaysianClass(String name, double[] meanVector, double[][] covMatrix){
		// Jama's Matrix(double[], m) packs the array column by column into m rows, so passing the
		// array length gives an n×1 column vector.
		this(name, new Matrix(meanVector, meanVector.length), new Matrix(covMatrix));
	}

	public BaysianClass(String name, double[] meanVector, Matrix covMatrix){
		this(name, new Matrix(meanVector, meanVector.length), covMatrix);
	}
	
	public BaysianClass(String name, Matrix meanVector, Matrix covMatrix){
		this.name = name;
		this.meanVector = meanVector;
		this.covarianceMatrix = covMatrix;
		this.inverseCovarianceMatrix = this.covarianceMatrix.inverse();
		// Half the natural log of the covariance determinant is cached because calcRisk subtracts
		// it on every call. A negative determinant makes it NaN and is rejected below. A zero
		// determinant gives negative infinity, which passes the check.
		val = 0.5 * Math.log(new LUDecomposition(this.covarianceMatrix).det());

		if(Double.isNaN(val)){
			throw new IllegalArgumentException("TEST!");
		}
		
	}
	
	public String getName(){
		return this.name;
	}
	
	public Matrix getMeanVector(){
		return meanVector;
	}
	
	public Matrix getCoverianceMatrix(){
		return covarianceMatrix;
	}
	
	public Matrix getInversedCoverianceMatrix(){
		return inverseCovarianceMatrix;
	}
	
	public double getVal(){
		return val;
	}	

	/**
	 * For example, with a 1-D mean of 0 and a variance of 4, val is 0.5·ln 4 ≈ 0.693. A sample of
	 * 2 gives dif = 2 and 2·0.25·2 = 1, so the result is -0.5 - 0.693 ≈ -1.193. The vector length
	 * must equal the mean's row count.
	 */
	public double calcRisk(double[] vector){
		// Matrix(vector, 1) builds a 1×n row, and transposing it gives a column that lines up with
		// meanVector for the subtraction.
		Matrix sample = new Matrix(vector, 1);
		sample = sample.transpose();
		
		Matrix dif = sample.minus(meanVector);

		return dif.transpose().times(inverseCovarianceMatrix).times(dif).times(-0.5).get(0, 0)-val;
	}
	
	/**
	 * Emits one statement whose variable is name plus "Class". The name must be a valid Java
	 * identifier for the output to compile. Numbers are written with Java's default
	 * double-to-string form, such as 1.0.
	 */
	public String getJavaDeclaration(){
		String ret = "";
		
		ret += BaysianClass.class.getSimpleName() + " " + name + "Class = new " + BaysianClass.class.getSimpleName() + "(\"" + name + "\",";
		ret += getMeanVectorJavaDeclaration();
		ret += ",";
		ret += getCovMatrixJavaDeclaration();
		ret += ");";
		
		return ret;
	}

	
	protected String getMeanVectorJavaDeclaration(){
		String ret = "new double[]{";
		
		for(int i =0; i < meanVector.getRowDimension(); i++){
			ret += meanVector.get(i, 0);
			if(i < meanVector.getRowDimension()-1){
				ret += ",";
			}
		}
		
		ret += "}";		
		return ret;
	}

	protected String getCovMatrixJavaDeclaration(){
		String ret = "new double[][]{";
		
		for(int i =0; i < covarianceMatrix.getRowDimension(); i++){
			ret += "{";
			for(int j = 0; j < covarianceMatrix.getColumnDimension(); j++){
				ret += covarianceMatrix.get(i, j);
				if(j < covarianceMatrix.getColumnDimension()-1){
					ret += ",";
				}
			}
			ret += "}";
			
			if(i < covarianceMatrix.getRowDimension()-1){
				ret += ",";
			}
		}	
		ret += "}";		
		return ret;
	}
	
	/**
	 * Prints a negative-infinity value and compares it with both infinity constants; it does not
	 * use the class.
	 */
	public static void main(String[] args) {
		double d = Double.NEGATIVE_INFINITY;
		System.out.println("d = " + d);
		System.out.println("positive = " + (d == Double.POSITIVE_INFINITY) + " , " + "negative = " + (d == Double.NEGATIVE_INFINITY));
	}
	
}
