/*
 * Checks DTWCostMatrix on one-dimensional sequences: a sequence aligned with itself costs 0, and
 * one aligned with a copy raised by 1 costs 4.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DTWCostMatrixTest {

	@Test
	public void costIsZeroForItselfAndOnePerSampleForACopyShiftedByOne() {
		float[][] a = {{0}, {2}, {0}, {2}};
		float[][] shifted = {{1}, {3}, {1}, {3}};
		// Every pair of points is at least 1 apart and a path visits at least 4 cells.
		assertEquals(0.0, new DTWCostMatrix(a, a, 0.5f, true).getDTWCost(), 0.0);
		// The copy's cost is exactly 4, so the best path here uses only the four diagonal pairs,
		// each exactly 1 apart.
		assertEquals(4.0, new DTWCostMatrix(a, shifted, 0.5f, true).getDTWCost(), 0.0);
	}
}
