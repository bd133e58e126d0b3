/*
 * Represents a global or local variable, which may be a handle, as an instruction parameter that
 * encodes its allocated memory index. A variable must get an index through allocate before it is
 * sized or written. The byte size then picks either a one-byte short form or a long form: a header
 * byte followed by the index in little-endian order. getMemorySize reports a separate figure, the
 * bytes the variable's value takes in memory, not its encoded parameter size.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

public class EV3Variable extends EV3Parameter {

	/**
	 * Long-form header base. Its low two bits carry a code for the index bytes that follow: 1
	 * means one byte, 2 means two and 3 means four.
	 */
	private static final byte HEADER_LONG = (byte) 0xC0;
	/**
	 * Short-form header; the index sits in the low five bits of this single byte.
	 */
	private static final byte HEADER_SHORT = (byte) 0x40;

	private boolean isGlobal;
	private boolean isHandle;

	/**
	 * Stays -1 until allocate is called; getByteSize throws while it is still -1.
	 */
	private int allocatedIndex;

	private String name;

	public EV3Variable(boolean isGlobal, boolean isHandle, EV3ValueType valueType) {
		this(isGlobal, isHandle, valueType, null);
	}

	public EV3Variable(boolean isGlobal, boolean isHandle, EV3ValueType valueType, String name) {
		super(EV3ParameterType.VARIABLE, valueType);
		this.isGlobal = isGlobal;
		this.isHandle = isHandle;
		allocatedIndex = -1;
		this.name = name;
	}

	public void allocate(int index) {
		allocatedIndex = index;
	}

	/**
	 * Builds the scope and handle bits: 0x20 for a global, plus 0x10 only when the caller allows
	 * it and this variable is a handle. The short form passes false because its byte has no room
	 * for the handle bit.
	 */
	private byte getGlobalHanldeHeader(boolean isHandle) {
		byte b1;

		if (isGlobal) {
			b1 = (byte) 0x20;
		} else {
			b1 = 0;
		}

		if (isHandle) {
			if (this.isHandle)
				b1 |= 0x10;
			else
				b1 |= 0;
		}
		return b1;
	}

	public static void main(String[] args) {

		System.out.println("Test");
	}

	@Override
	public int copyBytesInto(byte[] buffer, int offset) {
		
		int size = getByteSize();
		
		// Example: a global variable at index 5 in short form writes 0x40 | 0x20 | 5 = 0x65. A
		// global handle at index 5 takes the two-byte form, 0xC1 | 0x30 = 0xF1, followed by 0x05.
		switch(size){
		case 1: 
			buffer[offset] = HEADER_SHORT;
			buffer[offset] |= getGlobalHanldeHeader(false);
			buffer[offset] |= (allocatedIndex & 0x1f);
			break;
		case 2:
			buffer[offset] = HEADER_LONG + 0x01;
			buffer[offset] |= getGlobalHanldeHeader(true);
			buffer[offset + 1] = (byte) (allocatedIndex & 0xff);
			break;
		case 3:
			buffer[offset] = HEADER_LONG + 0x02;
			buffer[offset] |= getGlobalHanldeHeader(true);
			buffer[offset + 1] = (byte) (allocatedIndex & 0xff);
			buffer[offset + 2] = (byte) ((allocatedIndex >> 8) & 0xff);
			break;
		case 5:
			buffer[offset] = HEADER_LONG + 0x03;
			buffer[offset] |= getGlobalHanldeHeader(true);
			buffer[offset + 1] = (byte) (allocatedIndex);
			buffer[offset + 2] = (byte) ((allocatedIndex >> 8) & 0xff);
			buffer[offset + 3] = (byte) ((allocatedIndex >> 16) & 0xff);
			buffer[offset + 4] = (byte) ((allocatedIndex >> 24) & 0xff);
			break;
		}
		
		return size;
	}

	public int getAllocation() {
		return allocatedIndex;
	}

	@Override
	public int getByteSize() {
		// A handle whose index would fit the one-byte form is widened to two bytes, because the
		// short form cannot carry the handle bit.
		if (allocatedIndex == -1) {		
			throw new IllegalArgumentException("The Varible hasn't been allocated!");
		}
		else return (isHandle && getSizeFromValue(allocatedIndex) == 1) ? 2 : getSizeFromValue(allocatedIndex);
	}

	/**
	 * Returns the bytes the value occupies in memory. For STRING it relies on this object being an
	 * EV3VariableSTRING and uses its stored capacity.
	 */
	public int getMemorySize() {
		int memorySize;
		switch(getValueType()){
		case INT8:
			memorySize = 1;
			break;
		case INT16:
			memorySize = 2;
			break;
		case STRING:
			memorySize = ((EV3VariableSTRING)this).getMaxStringSize();
			break;
		case INT32:
		case FLOAT:
			memorySize = 4;
			break;
		default:
			throw new IllegalArgumentException("No memorysize defined for this type: " + getValueType());
		}
		return memorySize;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public EV3ParameterType getParameterType() {
		return EV3ParameterType.VARIABLE;
	}

	public boolean isGlobal() {
		return isGlobal;
	}
	
	public boolean isHandle() {
		return isHandle;
	}
	
	public void setName(String name){
		this.name = name;
	}

}
