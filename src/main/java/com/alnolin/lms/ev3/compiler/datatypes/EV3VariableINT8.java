/*
 * An INT8-typed variable that also satisfies the INT8 parameter interface.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3VariableINT8 extends EV3Variable implements EV3ParameterINT8{

	public EV3VariableINT8(boolean isGlobal, boolean isHandle) {
		super(isGlobal, isHandle, EV3ValueType.INT8);
	}

}
