/*
 * Checks that a GyroGestureRecognizer holding two patterns, "Hit" made from a burst on axis 2 and
 * "Shake" from a burst on axis 0, reports the closer pattern when a burst is fed in one sample at
 * a time, and reports nothing for a smaller swing. The callback adds each recognized pattern's
 * name to the shared recognized list, which the assertions read.
 */
package com.alnolin.lms.ev3.retail.gesture.movement;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GyroGestureRecognizerTest {

	private final List<String> recognized = new ArrayList<String>();

	/**
	 * A new recognizer is built for each test, but every one of them writes into the same
	 * recognized list field.
	 */
	private GyroGestureRecognizer recognizer() {
		GyroGestureRecognizer ggr = new GyroGestureRecognizer(new GyroGestureRecognizer.GyroGestureRecognizerCallback() {
			public void onGestureStart() {
			}

			public void onGestureEnd() {
			}

			public void onGestureRecognized(GyroGesturePattern patern) {
				recognized.add(patern.getName());
			}
		}, 2000);
		ggr.addPattern(new GyroGesturePattern("Hit", burst(2)));
		ggr.addPattern(new GyroGesturePattern("Shake", burst(0)));
		return ggr;
	}

	/** 5 resting samples, then 10 swinging by 3000 on one axis. */
	private static int[][] burst(int axis) {
		int[][] samples = new int[15][];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = new int[] {0, 0, 1000};
			if (i >= 5) {
				// Even samples add 3000 and odd ones subtract it, so from sample 5 onward axis 0
				// alternates 3000 and -3000, while axis 2 alternates 4000 and -2000 on top of its
				// base of 1000.
				samples[i][axis] += (i % 2 == 0) ? 3000 : -3000;
			}
		}
		return samples;
	}

	@Test
	public void burstIsRecognizedAsTheClosestPattern() {
		GyroGestureRecognizer ggr = recognizer();
		for (int[] s : burst(0)) {
			ggr.onAccelChanged(s[0], s[1], s[2]);
		}
		assertEquals(Arrays.asList("Shake"), recognized);
	}

	@Test
	public void movementBelowTheThresholdMatchesNothing() {
		GyroGestureRecognizer ggr = recognizer();
		for (int i = 0; i < 50; i++) {
			// Only z moves here, alternating between 1000 and 2500, which is a swing of 1500
			// against the 3000 of a burst.
			ggr.onAccelChanged(0, 0, (i % 2 == 0) ? 1000 : 2500);
		}
		assertEquals(0, recognized.size());
	}
}
