/*
 * Checks BaysianClass.calcRisk against Gaussian log-likelihoods worked out by hand for two
 * zero-mean classes with diagonal covariance.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.classifiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaysianClassTest {

	@Test
	public void riskIncludesHalfTheLogDeterminant() {
		BaysianClass narrow = new BaysianClass("narrow", new double[] {0, 0}, new double[][] {{1, 0}, {0, 1}});
		BaysianClass wide = new BaysianClass("wide", new double[] {0, 0}, new double[][] {{4, 0}, {0, 4}});
		double[] x = {1.5, 0};
		// With the identity covariance the term is -0.5 * 1.5 * 1.5 = -1.125, and ln det = ln 1 =
		// 0 adds nothing.
		assertEquals(-1.125, narrow.calcRisk(x), 1e-9);
		// -0.5 * 2.25 / 4 - 0.5 * ln 16: the narrow class is the likelier one.
		assertEquals(-0.28125 - Math.log(4), wide.calcRisk(x), 1e-9);
	}
}
