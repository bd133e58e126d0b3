/*
 * A STRING variable whose reserved memory size is the requested maximum plus one byte.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3VariableSTRING extends EV3Variable implements EV3ParameterSTRING {

	private int maxSize;

	public EV3VariableSTRING(boolean isGlobal, boolean isHandle, int maxSize) {
		super(isGlobal, isHandle, EV3ValueType.STRING);
		// Adds one to the requested size; for example, a maximum of 20 makes getMemorySize report
		// 21 bytes.
		this.maxSize = maxSize + 1;
	}

	public int getMaxStringSize() {
		return maxSize;
	}
}
