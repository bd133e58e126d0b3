/*
 * INT8 constant built from an int in -128..127 or from a boolean; it encodes as one byte for
 * -32..31 and as two bytes otherwise.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3ConstantINT8 extends EV3Constant implements EV3ParameterINT8 {	
	public EV3ConstantINT8(int value) {
		super(EV3ValueType.INT8);
		setValue(value);
		fValue = null;
		sValue = null;
	}
	
	public EV3ConstantINT8(boolean value) {
		super(EV3ValueType.INT8);
		setValue(value);
		fValue = null;
		sValue = null;
	}
	
	@Override
    public void setValue(int value) {
		if(value > LONG1_VALUE_MAX || value < LONG1_VALUE_MIN) {
			throw new IllegalArgumentException(value+" to large for type INT8!");
		}
		
		this.iValue = value;
	}
	
	/**
	 * A boolean is stored as 1 or 0 without the range check, and both values always take the
	 * one-byte short form.
	 */
	public void setValue(boolean value) {
		if(value){
			this.iValue = 1;
		} else {
			this.iValue = 0;
		}
	}
}
