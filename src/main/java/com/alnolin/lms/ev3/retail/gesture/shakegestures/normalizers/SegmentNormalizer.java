/*
 * Rotates a segment of 3-axis samples so that its mean vector lines up with the gravity unit
 * vector (0,0,1), then subtracts the per-axis mean and passes the result on to its listeners. Both
 * steps change the caller's array in place and return that same array, so listeners receive the
 * object that came in. The rotation must run first because it needs the mean to find its axis and
 * angle. After it the mean lies along z, and the subtraction removes it. The static vector helpers
 * assume three components.
 */
package com.alnolin.lms.ev3.retail.gesture.shakegestures.normalizers;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;

import java.util.ArrayList;

/**
 * Normalizes the rotation and mean of the input segment in place, keeping its sample rate and length.
 */
public class SegmentNormalizer implements SegmentListener {

    public static final float[] gravityUnitVector = {
        0.0f, 0.0f, 1.0f
    };

    private ArrayList<SegmentListener> listeners = new ArrayList<SegmentListener>();

    public void addListener(SegmentListener l) {
        listeners.add(l);
    }

    /**
     * Recieves a sample snippet, normalizes it and sends the normalized snippet to all attached listeners.
     */
    @Override
    public void onSegmentDiscovered(float[][] segment, int[] details) {
        // The null times are passed on to the listeners unchanged.
        onSegmentDiscovered(segment, null, details);
    }

    @Override
    public void onSegmentDiscovered(float[][] segment, int[] times, int[] details) {
        notifyListners(normalizeZeroMean(normalizeRotation(segment)), times, details);
    }

    /**
     * Computes the axis perpendicular to the gravity vector and the mean vector, and rotates every sample
     * around it by the angle between the two vectors.
     *
     * circular rotation of sample =
     * [v cosAngle + (wxv) sinWa + w(w dot v)(1-cosWa)]
     *
     * @param data Nx3 data to be rotated in place.
     *
     */
    public static float[][] normalizeRotation(float[][] data) {

        float[] mean = getMeanVector(data);

        // The axis is gravity × mean; for a mean of (1,0,0) it is (0,1,0). If the mean is zero or
        // points along ±z, the cross product is zero and the division below turns every axis
        // component into NaN.
        float[] crossProduct = computeCrossProduct(gravityUnitVector, mean);

        double length = 0;

        for (int i = 0; i < crossProduct.length; i++) {
            length += (crossProduct[i] * crossProduct[i]);
        }
        length = Math.sqrt(length);

        for (int i = 0; i < crossProduct.length; i++) {
            crossProduct[i] = (float) (crossProduct[i] / length);
        }

        // Negating the angle turns the rotation that would carry gravity onto the mean into the
        // one that carries the mean onto gravity. For example, mean (1,0,0) gives axis (0,1,0) and
        // angle −π/2, which rotates (1,0,0) to (0,0,1).
        double angle = -getAngleBetweenVectors(gravityUnitVector, mean);

        for (int i = 0; i < data.length; i++) {
            rotateVector(data[i], crossProduct, angle);
        }

        return data;
    }

    public static float[] getMeanVector(float[][] data) {
        // The column count comes from the first row, so an empty segment throws
        // ArrayIndexOutOfBoundsException. The result is the plain average of each axis over all
        // samples.
        float[] mean = new float[data[0].length];

        for (int i = 0; i < mean.length; i++) {
            mean[i] = 0.0f;
        }

        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                mean[j] += data[i][j];
            }
        }
        for (int i = 0; i < mean.length; i++) {
            mean[i] /= data.length;
        }

        return mean;
    }

    public static float[] computeCrossProduct(float[] v0, float[] v1) {
        // cross product = |i j k|
        // |v0x v0y v0z|
        // |v1x v1y v1z|
        // = (v0y*v1z-v0z*v1y)i +
        // (v0z v1x-v0x v1z)j +
        // (v0x v1y-v0y v1x)k

        float[] crossProduct = new float[]{
            v0[1] * v1[2] - v0[2] * v1[1],
            v0[2] * v1[0] - v0[0] * v1[2],
            v0[0] * v1[1] - v0[1] * v1[0]
        };

        return crossProduct;
    }

    public static void printVector(String name, double[] vec) {
        // Prints for example "v = [1.0,2.0]" followed by a line break.
        System.out.print(name + " = [");
        for (int i = 0; i < vec.length; i++) {

            System.out.print("" + vec[i]);

            if (i != vec.length - 1) {
                System.out.print(",");
            }

        }
        System.out.println("]");
    }

    public static float computeDotProduct(float[] v0, float[] v1) {
        return (v0[0] * v1[0] + v0[1] * v1[1] + v0[2] * v1[2]);
    }

    public static float length(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    public static double getAngleBetweenVectors(float[] v0, float[] v1) {
        double product = 0.0;

        float dotProduct = computeDotProduct(v0, v1);
        float length1 = length(v0);
        float length2 = length(v1);
        double denominator = length1 * length2;

        // With a zero-length vector the ratio stays 0, so acos returns π/2 instead of failing;
        // otherwise the result lies between 0 and π.
        if (denominator != 0.0) {
            product = dotProduct / denominator;
        }

        double angle = Math.acos(product);

        return (angle);
    }

    public static void rotateVector(float[] v, float[] axis, double angle) {
        // Rotate the point (x, y, z) around the vector (i, j, k)
        // circular rotation =
        // [v cosA + (i cross v) sinA + i(i dot v)(1-cosA)]
        // [xcosA + (j*z-k*y)sinA + i(i*x + j*y + k*z)(1-cosA) ]
        // [ycosA + (k*x-i*z)sinA + j(i*x + j*y + k*z)(1-cosA) ]
        // [zcosA + (i*y-j*x)sinA + k(i*x + j*y + k*z)(1-cosA) ]
        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);

        // Works on a normalized copy, so the caller's axis is left untouched.
        float[] unitAxis = axis.clone();
        normalize(unitAxis);

        // All three terms are computed from the original v before the loop below overwrites it;
        // writing v during the computation would mix rotated and unrotated components. Example: v
        // (1,0,0) around (0,0,1) by π/2 gives (0,1,0).
        double[] cosTerm = new double[]{
            v[0] * cosAngle,
            v[1] * cosAngle,
            v[2] * cosAngle
        };
        float[] cross = computeCrossProduct(unitAxis, v);
        double[] sinTerm = new double[]{
            cross[0] * sinAngle,
            cross[1] * sinAngle,
            cross[2] * sinAngle
        };
        double dot = computeDotProduct(unitAxis, v) * (1.0 - cosAngle);
        double[] axisTerm = new double[]{
            unitAxis[0] * dot,
            unitAxis[1] * dot,
            unitAxis[2] * dot
        };

        for (int i = 0; i < axisTerm.length; i++) {
            v[i] = (float) (cosTerm[i] + sinTerm[i] + axisTerm[i]);
        }
    }

    /**
     * A zero vector gives NaN components.
     */
    public static void normalize(float[] v) {
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);

        for (int i = 0; i < v.length; i++) {
            v[i] /= length;
        }
    }

    public static float[][] normalizeZeroMean(float[][] segment) {
        float[] mean = getMeanVector(segment);

        for (int i = 0; i < segment.length; i++) {
            for (int j = 0; j < segment[0].length; j++) {
                segment[i][j] -= mean[j];
            }
        }

        return segment;

    }

    public static float[][] normalizeUnitVariance(float[][] segment) {
        // Get the mean on all axis
        float[] means = getMeanVector(segment);

        // A single scalar mean is taken over all axes, not one mean per axis.
        float mean = 0.0f;
        for (int i = 0; i < means.length; i++) {
            mean += means[i];
        }

        mean /= means.length;

        // Calculate the variance
        double variance = 0.0;
        for (int i = 0; i < segment.length; i++) {
            for (int j = 0; j < segment[0].length; j++) {
                variance += Math.pow((segment[i][j] - mean), 2.0);
            }
        }

        // After the square root this holds the standard deviation of all elements about that
        // scalar mean. Elements are divided by it without the mean being subtracted: {{1,3},{1,3}}
        // has mean 2 and deviation 1, so it stays unchanged. A constant segment gives deviation 0
        // and infinite or NaN values.
        variance = Math.sqrt(variance / (segment.length * segment[0].length));

        for (int i = 0; i < segment.length; i++) {
            for (int j = 0; j < segment[0].length; j++) {
                segment[i][j] = (float) (segment[i][j] / variance);
            }
        }

        return segment;
    }

    public static void main(String[] args) {

        double[][] samples = {
            {256, -114, 985},
            {276, -195, 1019},
            {180, -150, 981},
            {19, 131, 911},
            {173, 1000, 904},
            {505, 1399, 298},
            {624, -892, 896},
            {118, -1961, 1828},
            {541, -996, 501},
            {376, 338, 429},
            {509, 537, 786},
            {452, 410, 786},
            {249, 123, 678},
            {138, -57, 930},
            {165, -211, 1118},
            {272, -256, 1084},
            {291, -245, 1057},
            {234, -214, 989},
            {230, -192, 919},
            {237, -153, 904}
        };

        double[] gravityVector = {
            0.0, 0.0, 1.0
        };
    }

    private void notifyListners(float[][] segment, int[] times, int[] details) {
        // Each listener receives the same array, so a listener that modifies it affects the
        // listeners after it.
        for (SegmentListener l : listeners) {
            l.onSegmentDiscovered(segment, times, details);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }
}
