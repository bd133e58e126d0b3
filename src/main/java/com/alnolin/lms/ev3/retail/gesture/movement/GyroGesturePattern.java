/*
 * Holds a named gesture template, rows of x, y, z samples that the recognizer matches live input
 * against; the array is stored as given.
 */
package com.alnolin.lms.ev3.retail.gesture.movement;

public class GyroGesturePattern {

	private String name;
	private int[][] sensorValues;
	
	public GyroGesturePattern(String name, int[][] sensorValues) {
		this.name = name;
		this.sensorValues = sensorValues;
	}
	public int[][] getSensorValues() {
		return sensorValues;
	}
	public String getName() {
		return name;
	}
	
	
}
