/*
 * Float constant that sets only fValue, leaves the integer and string fields null, and always
 * encodes as five bytes.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3ConstantFLOAT extends EV3Constant implements EV3ParameterFLOAT {	
	public EV3ConstantFLOAT(float value) {
		super(EV3ValueType.FLOAT);
		sValue = null;
		setValue(value);
		iValue = null;
	}
	
	public void setValue(float value) {
		this.fValue = value;
	}

}
