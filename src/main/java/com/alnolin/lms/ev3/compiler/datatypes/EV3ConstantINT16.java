/*
 * INT16 constant that rejects values outside -32768..32767; because its override keeps the type
 * fixed, it always encodes as three bytes, even for small values.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3ConstantINT16 extends EV3Constant implements EV3ParameterINT16 {	
	public EV3ConstantINT16(int value) {
		super(EV3ValueType.INT16);
		setValue(value);
		fValue = null;
		sValue = null;
	}
	
	@Override
    public void setValue(int value) {
		if(value > LONG2_VALUE_MAX || value < LONG2_VALUE_MIN) {
			throw new IllegalArgumentException(value+" to large for type INT16!");
		}
		
		this.iValue = value;
	}
}
