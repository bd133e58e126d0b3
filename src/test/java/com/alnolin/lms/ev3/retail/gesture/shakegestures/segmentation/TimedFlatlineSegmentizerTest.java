/*
 * Feeds TimedFlatlineSegmentizer one 10 ms stream: flat, a burst on x, flat, a burst on y, flat.
 * It checks that exactly two segments come out, each with its rows and the times that go with
 * them. A listener collects the segment and time arrays from the timed callback.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimedFlatlineSegmentizerTest {

	/**
	 * A resting reading with 9.81 on z and nothing on x or y.
	 */
	private static final float[] FLAT = {0f, 0f, 9.81f};

	@Test
	public void cutsEachBurstWithTheFlatLineBeforeIt() {
		final List<float[][]> segments = new ArrayList<float[][]>();
		final List<int[]> times = new ArrayList<int[]>();
		TimedFlatlineSegmentizer segmentizer = new TimedFlatlineSegmentizer();
		segmentizer.addListener(new SegmentListener() {
			// Only the overload that carries times records anything; this one is left empty.
			public void onSegmentDiscovered(float[][] segment, int[] details) {
			}

			public void onSegmentDiscovered(float[][] segment, int[] t, int[] details) {
				segments.add(segment);
				times.add(t);
			}
		});
		// 10 ms samples: flat, a burst on x, flat, a burst on y, flat.
		long time = 0;
		// Each pass sends 100 flat samples and then, for axes 0 and 1 only, 10 samples of plus or
		// minus 20. The third pass adds flat samples only, which ends the second burst.
		for (int axis = 0; axis < 3; axis++) {
			for (int i = 0; i < 100; i++, time += 10) {
				segmentizer.onAccelChange(FLAT[0], FLAT[1], FLAT[2], time);
			}
			for (int i = 0; axis < 2 && i < 10; i++, time += 10) {
				float[] s = FLAT.clone();
				s[axis] = (i % 2 == 0) ? 20f : -20f;
				segmentizer.onAccelChange(s[0], s[1], s[2], time);
			}
		}
		assertEquals(2, segments.size());
		// Each segment: the 100 ms flat line before its burst, the burst, flat to 600 ms; rows kept
		// as they came in although the buffer has moved on.
		for (int n = 0; n < 2; n++) {
			// 61 rows: 10 flat (the 100 ms before the burst), 10 burst rows, then 41 flat rows.
			float[][] expected = new float[61][];
			for (int i = 0; i < expected.length; i++) {
				expected[i] = FLAT.clone();
				if (i >= 10 && i < 20) {
					// The burst began on an even input index, and the expected burst starts at
					// index 10, so even rows hold 20 and odd rows hold -20, just as they were fed
					// in.
					expected[i][n] = (i % 2 == 0) ? 20f : -20f;
				}
			}
			assertArrayEquals(expected, segments.get(n));
			// Both segments must give 600 at row 60, so their times must count from the segment's
			// first row in 10 ms steps rather than from the stream clock.
			assertEquals(600, times.get(n)[60]);
		}
	}
}
