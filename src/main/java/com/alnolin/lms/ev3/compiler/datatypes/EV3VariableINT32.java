/*
 * An INT32-typed variable that also satisfies the INT32 parameter interface.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3VariableINT32 extends EV3Variable implements EV3ParameterINT32 {

	public EV3VariableINT32(boolean isGlobal, boolean isHandle) {
		super(isGlobal, isHandle, EV3ValueType.INT32);
	}


}
