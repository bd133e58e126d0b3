/*
 * A FLOAT-typed variable that also satisfies the FLOAT parameter interface.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3VariableFLOAT extends EV3Variable implements EV3ParameterFLOAT{

	public EV3VariableFLOAT(boolean isGlobal, boolean isHandle) {
		super(isGlobal, isHandle, EV3ValueType.FLOAT);
	}

}
