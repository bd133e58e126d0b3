/*
 * Encodes a constant operand as a header byte followed by zero or more value bytes. getByteSize
 * picks the length from the value type, and for INT8 also from the value itself. copyBytesInto
 * must then write exactly that many bytes, so the two switches have to stay in step. Each subclass
 * fills one of the three value fields and nulls the others, and getValue reads whichever one
 * matches the type.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3Constant extends EV3Parameter {
	private static final byte HEADER_LONG_CONSTANT = (byte) 0x80;
	private static final byte HEADER_SHORT_CONSTANT = (byte) 0x00;
	protected Float fValue;
	protected Integer iValue;
	protected String sValue;
	
	protected EV3Constant(EV3ValueType valueType) {
		super(EV3ParameterType.CONSTANT, valueType);
		
	}

	@Override
	public int copyBytesInto(byte[] bytes, int index) {
		int bytesWritten = getByteSize();
		
		switch (getValueType()){
			case INT8:
				// Values from -32 to 31 fit the one-byte short form: sign flag 0x20 plus the low
				// five bits, e.g. -3 becomes 0x20 | (-3 & 0x1F) = 0x3D.
				if(bytesWritten == 1) {//Short constant
					bytes[index] = HEADER_SHORT_CONSTANT;
					if(iValue < 0 ) {
						bytes[index] |= CONSTANT_SHORT_NEGATIVE;
					} else {
						bytes[index] |= CONSTANT_SHORT_POSITIVE;
					}
					bytes[index] |= (iValue & SHORT_VALUE_MASK);
				} else {//Long 1 byte constant
					// Otherwise the header is 0x81 and the low byte follows, e.g. 100 is written
					// as 0x81 0x64.
					bytes[index] = (FORMAT_LONG | LONG_1BYTE_FOLLOW);
					bytes[index+1] = iValue.byteValue();
				}
				break;
			case INT16:
				//Long 2 byte constant
				bytes[index] = (FORMAT_LONG | LONG_2BYTE_FOLLOW);
				// Value bytes go low byte first, e.g. 1000 (0x03E8) is written as 0x82 0xE8 0x03.
				bytes[index+1] = iValue.byteValue();
				bytes[index+2] = (byte)(iValue >> Byte.SIZE);
				break;
			case INT32:
				//Long 4 byte constant
				bytes[index] = (FORMAT_LONG | LONG_4BYTE_FOLLOW);
				bytes[index+1] = iValue.byteValue();
				bytes[index+2] = (byte)(iValue >> Byte.SIZE);
				bytes[index+3] = (byte)(iValue >> Byte.SIZE*2);
				bytes[index+4] = (byte)(iValue >> Byte.SIZE*3);
				break;
			case FLOAT:
			    // The IEEE 754 bit pattern of the float is written low byte first after header
			    // 0x83, the same layout as INT32.
			    int floatBytes = Float.floatToIntBits(fValue);
                bytes[index] = (FORMAT_LONG | LONG_4BYTE_FOLLOW);
                bytes[index+1] = (byte) (floatBytes & 0xFF);
                bytes[index+2] = (byte) ((floatBytes >> 8) & 0xFF);
                bytes[index+3] = (byte) ((floatBytes >> 16) & 0xFF);
                bytes[index+4] = (byte) ((floatBytes >> 24) & 0xFF);
				break;
			case STRING:
				// Header 0x84, then the string's bytes and a terminating zero, which matches the
				// length + 2 that getByteSize gives.
				bytes[index] = (FORMAT_LONG | LONG_ZERO_TERM_STRING_2);
				System.arraycopy(sValue.getBytes(), 0, bytes, index+1, sValue.length());
				bytes[index+1+sValue.length()] = 0;
				break;
			default:
				break;
		}
		return bytesWritten;
	}

	@Override
	public int getByteSize() {
		// For INT8 the size is 1 for -32..31 and 2 for the rest of the byte range; every other
		// type has a fixed size of one header byte plus its value bytes.
		int size = -1;
		switch (getValueType()) {
			case INT8:
				size = getSizeFromValue(iValue);
				break;
			case INT16:
				size = 3;
				break;
			case INT32:
			case FLOAT:
			    size = 5;
				break;
			case STRING:
				size = sValue.length()+2;
				break;
			default:
				throw new IllegalArgumentException("Type not supported!");
		}

		return size;
	}
	
	public Object getValue() {
		Object value = null;
		switch (getValueType()){
			case INT8:
			case INT16:
			case INT32:
				value = iValue;
				break;
			case FLOAT:
				value = fValue;
				break;
			case STRING:
				// Carriage returns, newlines and tabs are turned into escape text, so the logged
				// value stays on one line; copyBytesInto still encodes the raw string.
				value = sValue.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
				break;
			default:
				break;
		}
		return value;
	}
	
	/**
	 * Stores the integer, then retypes the constant by its encoded size, e.g. 200 needs 3 bytes,
	 * so the type becomes INT16; the INT8, INT16 and INT32 subclasses override this with range
	 * checks and do not retype.
	 */
	protected void setValue(int value) {
		if(getValueType() == EV3ValueType.FLOAT || getValueType() == EV3ValueType.STRING){
			throw new IllegalArgumentException("Can not set interger value in an "+getValueType());
		} else {
			this.iValue = value;
		}
		
		switch (getSizeFromValue(value)) {
			case 1:
			case 2:
				setValueType(EV3ValueType.INT8);
				break;
			case 3:
				setValueType(EV3ValueType.INT16);
				break;
			case 5:
				setValueType(EV3ValueType.INT32);
				break;
		}
		
	}
}
