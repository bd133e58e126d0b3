package com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers;

import java.lang.reflect.Array;

/*
 * Brute Force implementation that takes the full cost matrix into account.
 */
public class DTWCostMatrix {
	/**
	 * 
	 * holds cost of warping segment A to segment B.
	 */
	private double[][] costMatrix;
	private float[][] A, B;
	private float sakoeChibaBandwidth;

	/**
	 * Sets the variables and computes the dtw costmatrix
	 * 
	 * @param A
	 * @param B
	 */
	public DTWCostMatrix(float[][] A, float[][] B) {
		this(A, B, 1f, true);
	}

	/**
	 * Sets the variables.
	 * 
	 * @param A
	 * @param B
	 * @param sakoeChibaBandwidth
	 * @param computeBlocking
	 */
	public DTWCostMatrix(float[][] A, float[][] B, float sakoeChibaBandwidth, boolean computeBlocking) {
		this.A = A;
		this.B = B;
		this.sakoeChibaBandwidth = sakoeChibaBandwidth;
		if (computeBlocking)
			this.compute();
	}

	/**
	 * computes the DTW cost matrix
	 */
	public void compute() {
		costMatrix = createEucledianCostMatrix(A, B, sakoeChibaBandwidth);
	}

	/**
	 * Bandwidth in Sakoe-Chiba band. Values of 1f or more disable the band.
	 * 
	 * @param bandWidth
	 */
	public void setSakoeChibaBandWidth(float bandWidth) {
		this.sakoeChibaBandwidth = bandWidth;
		// ratio is not used after this line.
		float ratio = ((float) A.length) / ((float) B.length);
		compute();
	}

	/**
	 * 
	 * @return the Euclidean DTW cost, or distance after warping from A to B.
	 */
	public double getDTWCost() {
		// The bottom-right cell holds the total cost of the cheapest warp from A to B. compute
		// must have run first, or costMatrix is null.
		return costMatrix[costMatrix.length - 1][costMatrix[0].length - 1];
	}

	/**
	 * 
	 * @return the warppairs required to get the DTW cost from A to B.
	 */
	public int[][] getWarpPath() {
		return getWarpPath(costMatrix);
	}

	/**
	 * 
	 * @param A
	 * @param B
	 * @param sakoeChibaBandwidth
	 * @return warps and corrects length of the segment
	 */
	public static float[][] warpSegment(float[][] A, float[][] B, float sakoeChibaBandwidth) {
		if (A == null)
			throw new IllegalArgumentException("A is null!");
		if (B == null)
			throw new IllegalArgumentException("B is null!");
		double[][] costMatrix = createEucledianCostMatrix(A, B, sakoeChibaBandwidth);
		int[][] warpPath = getWarpPath(costMatrix);
		float[][] ret = new float[B.length][B[0].length];
		for (int i = 0; i < ret.length; i++) {
			int cnt = 0;
			// All points of A warped onto B's index i are averaged, so the result has B's length
			// and A's values. Every index of B appears on the path at least once, so cnt is never
			// 0.
			for (int j = 0; j < warpPath.length; j++) {
				if (warpPath[j][1] == i) {
					for (int k = 0; k < ret[i].length; k++) {
						ret[i][k] += A[warpPath[j][0]][k];
					}
					cnt++;
				}
			}
			for (int k = 0; k < ret[i].length; k++) {
				ret[i][k] /= cnt;
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param A
	 * @param B
	 * @return
	 */
	public static double calcEucledianDWTCost(float[][] A, float[][] B) {
		double[][] costMatrix = createEucledianCostMatrix(A, B, 1f);
		return costMatrix[costMatrix.length - 1][costMatrix[0].length - 1];
	}

	/**
	 * Creates a euclidean cost matrix between segment A and B
	 * 
	 * @param A
	 * @param B
	 * @param sakoeChibaBandwidth
	 */
	public static double[][] createEucledianCostMatrix(float[][] A, float[][] B, float sakoeChibaBandwidth) {
		// A and B must each hold at least one point; an empty segment throws at the first cell.
		double[][] costMatrix = new double[A.length][B.length];
		// init fisrt column
		costMatrix[0][0] = squaredEuclideanDistance(A[0], B[0]);
		for (int i = 1; i < costMatrix.length; i++) {
			if (isInsideSakoeChibaBandwidth(i, 0, sakoeChibaBandwidth, A.length, B.length))
				costMatrix[i][0] = squaredEuclideanDistance(A[i], B[0]) + costMatrix[i - 1][0];
			else
				costMatrix[i][0] = Double.NaN;
		}
		for (int j = 1; j < costMatrix[0].length; j++) {
			if (isInsideSakoeChibaBandwidth(0, j, sakoeChibaBandwidth, A.length, B.length))
				costMatrix[0][j] = squaredEuclideanDistance(A[0], B[j]) + costMatrix[0][j - 1];
			else
				costMatrix[0][j] = Double.NaN;
		}
		for (int i = 1; i < costMatrix.length; i++) {
			for (int j = 1; j < costMatrix[0].length; j++) {
				// Cells outside the band are NaN. A comparison with NaN is false, so minValue and
				// minIndex skip them, and a step from the band into a NaN cell is never taken.
				if (isInsideSakoeChibaBandwidth(i, j, sakoeChibaBandwidth, A.length, B.length)) {
					costMatrix[i][j] = squaredEuclideanDistance(A[i], B[j])
							+ minValue(costMatrix[i - 1][j], costMatrix[i][j - 1], costMatrix[i - 1][j - 1]);
				} else {
					costMatrix[i][j] = Double.NaN;
				}
			}
		}
		return costMatrix;
	}

	/**
	 * returns the euclidean distance between point vector A nd B
	 * 
	 * @param A
	 * @param B
	 * @return
	 */
	public static double squaredEuclideanDistance(float[] A, float[] B) {
		double distance = 0;
		int dimension = Math.min(A.length, B.length);
		for (int i = 0; i < dimension; i++) {
			// The result is the sum of squared differences, with no square root. Only the first
			// min(A.length, B.length) coordinates count.
			distance += (double) ((A[i] - B[i]) * (A[i] - B[i]));
		}
		return distance;
	}

	/**
	 * 
	 * @param costMatrix
	 * @return The warp path that can be computed from the cost matrix
	 */
	public static int[][] getWarpPath(double[][] costMatrix) {
		// A path from the last cell back to (0,0) lowers i or j by at least one per step, so it
		// has at most rows + columns - 1 points, and this buffer is large enough.
		int iTmpCnt = costMatrix.length + costMatrix[0].length, cnt = 0;
		int[][] tmpPath = new int[iTmpCnt][2];
		int i = costMatrix.length - 1, j = costMatrix[0].length - 1;
		tmpPath[cnt][0] = i;
		tmpPath[cnt][1] = j;
		cnt++;
		while (i > 0 || j > 0) {
			if (i == 0) {
				j -= 1;
			} else if (j == 0) {
				i -= 1;
			} else {
				// The order of the arguments matters: minIndex keeps the first of equal minima, so
				// ties favour the diagonal step, then the step that lowers i.
				switch (minIndex(costMatrix[i - 1][j - 1], costMatrix[i - 1][j], costMatrix[i][j - 1])) {
				case 0:
					i -= 1;
					j -= 1;
					break;
				case 1:
					i -= 1;
					break;
				case 2:
					j -= 1;
				}
			}
			tmpPath[cnt][0] = i;
			tmpPath[cnt][1] = j;
			cnt++;
		}
		int[][] ret = new int[cnt][2];
		// The path is collected from the end back to the start, so here it is reversed to begin at
		// (0,0).
		for (int k = ret.length - 1, i2 = 0; k >= 0; k--, i2++) {
			ret[i2][0] = tmpPath[k][0];
			ret[i2][1] = tmpPath[k][1];
		}
		return ret;
	}

	/**
	 * 
	 * @param a
	 * @param b
	 * @param c
	 * @return the minimum value from parameter a to c
	 */
	private static double minValue(double a, double b, double c) {
		// If all three inputs are NaN, the cost becomes MAX_VALUE plus a distance, so a cell cut
		// off by the band still gets a finite, huge value.
		double min = Double.MAX_VALUE;
		if (a < min) {
			min = a;
		}
		if (b < min) {
			min = b;
		}
		if (c < min) {
			min = c;
		}
		return min;
	}

	/**
	 * 
	 * @param a
	 * @param b
	 * @param c
	 * @return index of the minimum value from parameter a to c
	 */
	private static int minIndex(double a, double b, double c) {
		double min = Double.MAX_VALUE;
		// If all three inputs are NaN, the result is -1. getWarpPath then moves neither i nor j,
		// so its loop repeats and overruns tmpPath.
		int index = -1;
		if (a < min) {
			min = a;
			index = 0;
		}
		if (b < min) {
			min = b;
			index = 1;
		}
		if (c < min) {
			index = 2;
		}
		return index;
	}

	public static void main(String[] ar) {
		test2(20, 40, 0.0f);
		System.out.println("minVAlue " + minValue(1.0, Double.NaN, 4.0));
		System.out.println("minVAlue " + minIndex(Double.NaN, Double.NaN, Double.NaN));
	}

	private static void test1(int a, int b, float band) {
		int[] A = new int[a];
		int[] B = new int[b];
		int iFrom;
		int jFrom, jTo;
		float gain, bandwidth = band;
		gain = (float) (B.length - 1) / (float) (A.length - 1);
		System.out.println("gain = " + gain);
		if (A.length >= B.length) {
			for (int i = 0; i < A.length; i++) {
				jFrom = Math.round(i * gain - (float) (A.length - 1) * bandwidth * gain);
				if (jFrom < 0)
					jFrom = 0;
				jTo = Math.round(i * gain + (float) (B.length - 1) * bandwidth);
				if (jTo > B.length)
					jTo = B.length;
				for (int j = 0; j < B.length; j++) {
					if (j < jFrom || j > jTo) {
						System.out.print("0");
					} else {
						System.out.print("1");
					}
				}
				System.out.println();
			}
		} else {
			for (int j = 0; j < B.length; j++) {
				iFrom = Math.round(j * gain - (float) (B.length - 1) * bandwidth * gain);
			}
		}
	}

	private static void test2(int a, int b, float band) {
		int[] A = new int[a];
		int[] B = new int[b];
		for (int i = 0; i < A.length; i++) {
			for (int j = 0; j < B.length; j++) {
				if (!isInsideSakoeChibaBandwidth(i, j, band, A.length, B.length))
					System.out.print("0");
				else
					System.out.print("1");
			}
			System.out.println();
		}
	}

	/**
	 * Checks if coordinate(i,j) is inside the sakoe chiba band with a given band
	 * with (0,1>. If bandwidth (>1) the result will be true.
	 * 
	 * @param i
	 * @param j
	 * @param iLength
	 * @param jLength
	 * @param bandwidth
	 * @return
	 */
	private static final boolean isInsideSakoeChibaBandwidth(int i, int j, float bandwidth, int iLength, int jLength) {
		// A bandwidth of 1 or more disables the band, so every cell is computed.
		if (bandwidth >= 1)
			return true;
		float gain;
		int from, to;
		// gain is the slope of the diagonal from (0,0) to the last cell. For iLength 20 and
		// jLength 40, gain is 39/19, about 2.05. A length of 1 makes the divisor 0.
		gain = (float) (jLength - 1) / (float) (iLength - 1);
		if (iLength >= jLength) {
			from = Math.round(i * gain - (float) (iLength - 1) * bandwidth * gain);
			to = Math.round(i * gain + (float) (jLength - 1) * bandwidth);
			return !(j < from || j > to);
		}
		from = Math.round(j / gain - (float) (jLength - 1) * bandwidth / gain);
		to = Math.round(j / gain + (float) (iLength - 1) * bandwidth);
		return !(i < from || i > to);
	}
}
