/*
 * INT32 constant that always encodes as five bytes; its limits are the full int range, so every
 * int passes the check.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3ConstantINT32 extends EV3Constant implements EV3ParameterINT32 {	
	public EV3ConstantINT32(int value) {
		super(EV3ValueType.INT32);
		setValue(value);
		fValue = null;
		sValue = null;
	}
	
	@Override
    public void setValue(int value) {
		if(value > LONG4_VALUE_MAX || value < LONG4_VALUE_MIN) {
			throw new IllegalArgumentException(value+" to large for type INT32!");
		}
		
		this.iValue = value;
	}
}
