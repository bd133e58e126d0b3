package com.alnolin.lms.ev3.retail.gesture.shakegestures;

/**
 * Receives accelerometer samples; the second overload adds a time stamp, and neither overload says
 * what unit the acceleration or time is in.
 */
public interface AccelerometerListener {
    
    /**
     * 
     * @param x -	acceleration along x-axis.
     * @param y -	acceleration along y-axis.
     * @param z -	acceleration along z-axis.
     */
    public void onAccelChange(float x, float y, float z);
    
	/** same as onAccelChange(float, float, float), but with time
	 * 
	 * @param x - acceleration along x-axis.
	 * @param y -	acceleration along y-axis.
	 * @param z -	acceleration along z-axis.
	 * @param time - time stamp of the sample.
	 */
    public void onAccelChange(float x, float y, float z, long time);
    
}
