/*
 * Runs manual checks of the recognizer from main. main replays a recorded sample file through a
 * recognizer that holds a hit template and a shake template. It prints the name of each recognized
 * gesture together with the input line that completed it. The two other methods print dynamic time
 * warping costs for short one-dimensional sequences and are not called from main.
 */
package com.alnolin.lms.ev3.retail.gesture.movement;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class GyroGestureRecognizerTests {

	public static void main(String[] args) {
		testStartRecognition("data/orientationData_1345636314720_Gestures.txt");
	}

	public static void testFromInspiration() {
		int[] A1 = {5, 3, 1};
		int[] A2 = {1, 3, 5, 8, 8};
		int[] A3 = {2, 4, 6, 7};
		
		long t = System.currentTimeMillis();
		// With {5,3,1} and {2,4,6,7} the final cell is 13, reached along cells (0,0), (1,1),
		// (1,2), (2,3), which add 3, 1, 3 and 6.
		GyroGestureRecognizer.calcDTWCost(A1, A3);
		System.out.println("calc in "+(System.currentTimeMillis()-t)+"ms");
		System.out.println();
		GyroGestureRecognizer.calcDTWCost(A2, A3);
	}

	public static void testFromOrientation() {
		int[] A1 = {-63,197,238,134,-45,-108,-94,-35,-28,-55,-44,-35,-28,-22,-18,-14,-11,-9,-7};
		int[] A2 = {-30,-32,142,610,144,-69,-111,-81,-97,-125,-100,-80,-56,-45,-36,-29,-15,-12,-2,-1};
		int[] A3 = {13,10,-48,66,92,-54,13,74,-29,57,46,-35,36,-3,-51,47,-50,-40,64,-77};
		int[] A4 = {-56,51,-87,-38,74,-53,86,-75,44,27,54,51,-55,52,-127,19,-121,15,-44,37,86};

		System.out.println("hit1 vs hit2 = "+GyroGestureRecognizer.calcDTWCost(A1, A2));
		System.out.println("shake1 vs shake2 = "+GyroGestureRecognizer.calcDTWCost(A3, A4));
		System.out.println("hit1 vs shake1 = "+GyroGestureRecognizer.calcDTWCost(A1, A3));
		System.out.println("hit2 vs shake1 = "+GyroGestureRecognizer.calcDTWCost(A2, A3));
		System.out.println("hit1 vs shake2 = "+GyroGestureRecognizer.calcDTWCost(A1, A4));
		System.out.println("hit2 vs shake2 = "+GyroGestureRecognizer.calcDTWCost(A2, A4));

	}

	/**
	 * Static so the anonymous callback can print it; it holds the number of the file line being
	 * fed, starting at 1.
	 */
	private static long time = 0;

	public static void testStartRecognition(String filename) {
		GyroGestureRecognizer.GyroGestureRecognizerCallback ggrc = new GyroGestureRecognizer.GyroGestureRecognizerCallback() {

            @Override
            public void onGestureStart() {
            }

            @Override
            public void onGestureRecognized(GyroGesturePattern ggp) {
                System.out.println("time "+time+"= "+ggp.getName());
            }

            @Override
            public void onGestureEnd() {
            }
        };
		// 2000 is compared with the summed axis change between consecutive scaled samples.
		GyroGestureRecognizer ggr = new GyroGestureRecognizer(ggrc, 2000);
		
		// Each template has 15 rows to match the recognizer's window.
		int[][] hit = {{42,-84,1118},{38,-123,1196},{42,-211,1272},{-30,-89,1156},{-214,915,1015},{268,1953,99},{835,302,-72},{184,-1961,1870},{76,-1501,127},{84,114,-53},{-50,767,199},{138,543,1027},{104,76,1156},{-57,-315,1353},{-57,-311,1130}};
		int[][] shake = {{65,-15,1023},{268,131,1114},{475,425,1034},{-153,-264,885},{-949,-1023,1069},{977,456,896},{858,541,744},{-770,-866,1196},{-406,-708,1050},{1061,947,911},{659,264,828},{-463,-467,977},{203,34,1154},{146,19,953},{-104,-69,958}};

		GyroGesturePattern hitPatern = new GyroGesturePattern("Hit", hit);
		GyroGesturePattern shakePatern = new GyroGesturePattern("Shake", shake);
		ggr.addPattern(hitPatern);
		ggr.addPattern(shakePatern);

		try  {
			BufferedReader input =  new BufferedReader(new FileReader(filename));
			try {
				for (time=1;true;time++){
					String line  = input.readLine();
					if (line == null) {
						break;
					}
					String[] data =line.split(";");
					// Field 0 is skipped, and fields 1 to 3 are scaled by 100 and rounded, so
					// "9.81" becomes 981. A short or non-numeric line throws an exception that the
					// IOException handler does not catch.
					int x = Math.round(100f*Float.parseFloat(data[1]));
					int y = Math.round(100f*Float.parseFloat(data[2]));
					int z = Math.round(100f*Float.parseFloat(data[3]));
					
					ggr.onAccelChanged(x, y, z);

				}
			} finally {
				// Closes the reader even when parsing throws.
				input.close();
			}
		} catch (IOException ex){
			ex.printStackTrace();
		}
	}

}
