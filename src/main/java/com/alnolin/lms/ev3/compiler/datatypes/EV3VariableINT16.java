/*
 * An INT16-typed variable that also satisfies the INT16 parameter interface.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3VariableINT16 extends EV3Variable implements EV3ParameterINT16 {

	public EV3VariableINT16(boolean isGlobal, boolean isHandle) {
		super(isGlobal, isHandle, EV3ValueType.INT16);
	}

}
