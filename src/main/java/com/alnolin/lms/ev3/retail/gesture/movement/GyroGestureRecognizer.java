/*
 * Recognizes motion gestures from a stream of three-axis samples by matching a fixed window
 * against stored templates. Each onAccelChanged call writes the sample into a 15-slot ring buffer
 * and compares it with the previous sample. When that change exceeds the threshold, a gesture
 * starts. Once enough further samples arrive, the 15 newest samples are compared with every
 * pattern by dynamic time warping over squared Euclidean distance. The cheapest pattern is
 * reported through the callback and the recognizer goes back to idle.
 */
package com.alnolin.lms.ev3.retail.gesture.movement;

import java.util.ArrayList;

public class GyroGestureRecognizer {
	
    // The known gesture patterns.
	private ArrayList<GyroGesturePattern> patterns = new ArrayList<GyroGesturePattern>();

    private int[][] sensorRingBuffer = new int[BUFFER_SIZE][3];
    private int sensorBufferIndex = 0;
    private boolean sensorBufferReady = false;
    /**
     * -1 means idle; otherwise it counts samples toward a full window.
     */
    private int patternCnt;

	// Distance/Threshold
    private int starterDelta;
	
    private static final int BUFFER_SIZE = 15;
    private static final int SAMPLE_LOOKBACK = 5;
    private static final int SAMPLE_LOOKAHEAD = 10;
    
    private GyroGestureRecognizerCallback callback;
    
	public GyroGestureRecognizer(GyroGestureRecognizerCallback callback, int starterDelta) {
		super();
        this.starterDelta = starterDelta;
        this.callback = callback;
        patternCnt = -1;
	}
	
	public void addPattern(GyroGesturePattern gesturePattern) {
		synchronized (patterns) {
			patterns.add(gesturePattern);
		}
	}
	
	public void onAccelChanged(int x, int y, int z) {
		//Change against the previous sample, then store the new one
		int changeIndex = sensorBufferIndex - 1;
		// On the first call the previous slot is 14 and still holds zeros, so the first delta is
		// the sum of the absolute axis values.
		if (changeIndex < 0) {
			changeIndex+= sensorRingBuffer.length;
		}
		int delta = Math.abs(x-sensorRingBuffer[changeIndex][0]) + Math.abs(y-sensorRingBuffer[changeIndex][1]) + Math.abs(z-sensorRingBuffer[changeIndex][2]);
		sensorRingBuffer[sensorBufferIndex][0] = Math.round(x);
		sensorRingBuffer[sensorBufferIndex][1] = Math.round(y);
		sensorRingBuffer[sensorBufferIndex][2] = Math.round(z);
		sensorBufferIndex++;
		if (sensorBufferIndex >= sensorRingBuffer.length) {
			sensorBufferIndex = 0;
		}

		if (patternCnt == -1) {
			if (delta > starterDelta) {
				// Starting at 5 and counting this call, the window closes after 9 more samples. It
				// then holds the 5 samples before the trigger, the trigger itself and the 9 after
				// it.
				patternCnt = SAMPLE_LOOKBACK;
				callback.onGestureStart();
			}
		}

		if (patternCnt > -1) {
			patternCnt++;
			if (patternCnt >= BUFFER_SIZE) {
				callback.onGestureEnd();

				int[][] gesture = new int[BUFFER_SIZE][3];

				int sampleIndex;
				// The buffer length equals BUFFER_SIZE, so this lands on the slot about to be
				// overwritten, which holds the oldest sample; for example, index 3 gives 3 - 15 +
				// 15 = 3.
				sampleIndex = sensorBufferIndex - BUFFER_SIZE;
				if (sampleIndex < 0) {
					sampleIndex += BUFFER_SIZE;
				}

				//Copy correct gesture from ring buffer
				for (int i=0;i<gesture.length;i++){
					if (sampleIndex >= sensorRingBuffer.length) {
						sampleIndex = 0;
					}

					// Rows are shared with the ring buffer, not copied, so gesture stays valid
					// only until later samples overwrite them; matching finishes within this call.
					gesture[i] = sensorRingBuffer[sampleIndex];
					sampleIndex++;
				}

				//Find the correct gesture
				int[] costs = new int[patterns.size()];
				for (int i=0;i < costs.length;i++){
					costs[i] = calcEucledianDWTCost(gesture, patterns.get(i).getSensorValues());
				}
				int minI = 0;
				// At least one pattern must be added before a window completes, because costs[0]
				// is read here; ties keep the earlier pattern.
				int minCost = costs[0];
				for (int i=1;i < costs.length;i++){
					if (costs[i] < minCost) {
						minCost = costs[i];
						minI = i;
					}
				}

				callback.onGestureRecognized(patterns.get(minI));

				//Reset for next gesture
				patternCnt = -1;
			}
		}
	}

	/**
	 * Fills a cumulative cost matrix in which each cell adds the distance of A[i] and B[j] to the
	 * cheapest of its upper, left and diagonal neighbours. The last cell is the lowest cost of any
	 * monotone alignment. Both inputs need at least one row, and the int sums wrap on very large
	 * distances.
	 */
	public static int calcEucledianDWTCost(int[][] A, int[][] B) {
		long t = System.currentTimeMillis();
		int[][] costMatrix = new int[A.length][B.length];

		costMatrix[0][0] = squaredEuclideanDistance(A[0], B[0]);

		//initilize first collum
		for (int i=1;i<costMatrix.length;i++){
			costMatrix[i][0] = squaredEuclideanDistance(A[i], B[0]) + costMatrix[i-1][0];
		}

		//initilize first row
		for (int i=1;i<costMatrix[0].length;i++){
			costMatrix[0][i] = squaredEuclideanDistance(A[0], B[i]) + costMatrix[0][i-1];
		}

		//fill rest of the matrix
		for (int i=1;i<costMatrix.length;i++){
			for (int j=1;j<costMatrix[0].length;j++){
				costMatrix[i][j] = squaredEuclideanDistance(A[i], B[j]) + min(costMatrix[i-1][j], costMatrix[i][j-1], costMatrix[i-1][j-1]);
			}
		}

		return costMatrix[costMatrix.length-1][costMatrix[0].length-1];
	}

	/**
	 * Compares only as many axes as the shorter row has; for example, {1,2,3} and {4,6,3} give 9 +
	 * 16 + 0 = 25.
	 */
	public static int squaredEuclideanDistance(int[] A, int[] B){
		int summ = 0;
		int demensions = Math.min(A.length, B.length);

		for (int i=0; i < demensions;i++){
			summ += (A[i]-B[i])*(A[i]-B[i]);
		}

		return summ;
	}
	
	public static int calcDTWCost(int[] A, int[] B) {
    	long t = System.currentTimeMillis();
		int[][] costMatrix = new int[A.length][B.length];
		
		costMatrix[0][0] = Math.abs(A[0]-B[0]); 
		
		//initilize first collum
		for (int i=1;i<costMatrix.length;i++){
			costMatrix[i][0] = Math.abs(A[i]-B[0]) + costMatrix[i-1][0];
		}
		
		//initilize first row
		for (int i=1;i<costMatrix[0].length;i++){
			costMatrix[0][i] = Math.abs(A[0]-B[i]) + costMatrix[0][i-1];
		}

		//fill rest of the matrix
		for (int i=1;i<costMatrix.length;i++){
			for (int j=1;j<costMatrix[0].length;j++){
				costMatrix[i][j] = Math.abs(A[i]-B[j]) + min(costMatrix[i-1][j], costMatrix[i][j-1], costMatrix[i-1][j-1]);
			}
		}
    	
    	System.out.println("calcDTWCost(A["+A.length+"],B["+B.length+"]) in "+(System.currentTimeMillis()-t)+"ms ");
		return costMatrix[costMatrix.length-1][costMatrix[0].length-1];
	}
	
    private static int min(int a, int b, int c){
    	int min = a;
    	if (b < min) {
    		min = b;
    	}
    	if (c < min) {
    		min = c;
    	}    	
    	return min;
    }
	
	public static void printMatrix(int[][] m){
		printMatrix(m, 6);
	}
	
	public static void printMatrix(int[][] m, int space){
		for (int i=m.length-1;i>=0;i--){
			System.out.print(intSpace(i,space)+":");
			for (int j=0;j<m[0].length;j++){
				System.out.print(intSpace(m[i][j],space));
			}
			System.out.println();			
		}
		
		String s = "      -";
		while (s.length() < m[0].length*space+7){
			s+="------";
		}
		System.out.println(s);
		System.out.print("       ");

		for (int j=0;j<m[0].length;j++){
			System.out.print(intSpace(j,space));
		}
		System.out.println();
	}
	
	/**
	 * Left-pads the number plus a trailing space to at least chars characters; intSpace(42, 6)
	 * gives three spaces followed by "42 ".
	 */
	public static String intSpace(int i, int chars){
		String s = i+" ";
		while (s.length()<chars){
			s = " "+s;
		}
		return s;
	}
	
	public interface GyroGestureRecognizerCallback {
		void onGestureStart();
		void onGestureEnd();
		void onGestureRecognized(GyroGesturePattern patern);
	}
}
