/*
 * String constant encoded as a header byte, the string's bytes and a zero terminator, so its size
 * is its length plus two.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3ConstantSTRING extends EV3Constant implements EV3ParameterSTRING {	
	public EV3ConstantSTRING(String value) {
		super(EV3ValueType.STRING);
		setValue(value);
		fValue = null;
		iValue = null;
	}
	
	public void setValue(String value) {
		this.sValue = value;
	}
}
