/*
 * Checks that normalizeZeroMean followed by normalizeUnitVariance leaves a 20-by-3 segment with a
 * zero mean vector and a mean square of 1.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SegmentNormalizerTest {

	@Test
	public void zeroMeanThenUnitVariance() {
		float[][] segment = new float[20][];
		for (int i = 0; i < segment.length; i++) {
			segment[i] = new float[] {i, 2 * i + 5, i * i};
		}
		// The asserts read segment afterwards, so the test relies on both calls changing its rows
		// in place.
		SegmentNormalizer.normalizeUnitVariance(SegmentNormalizer.normalizeZeroMean(segment));
		assertArrayEquals(new float[] {0, 0, 0}, SegmentNormalizer.getMeanVector(segment), 1e-4f);
		double sumOfSquares = 0;
		for (float[] row : segment) {
			for (float v : row) {
				sumOfSquares += v * v;
			}
		}
		// 60 is 20 rows times 3 values; the mean of squares is taken over all values together.
		assertEquals(1.0, sumOfSquares / 60, 1e-4);
	}
}
