/*
 * Base class for operands that follow an opcode. It records whether the operand is a constant or a
 * variable, records its value type, and defines the bit constants that subclasses combine into
 * header bytes. Subclasses supply getByteSize and copyBytesInto. getBytes allocates exactly that
 * many bytes and encodes into them, and writeTextProgramLines logs the first byte with a
 * description and each later byte with a marker line. getSizeFromValue gives the encoded size of
 * an integer for both sizing and retyping.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.operations.EV3OperationElement;

public abstract class EV3Parameter implements EV3OperationElement {
	public enum EV3ParameterType {
		CONSTANT, VARIABLE;
	}

	public enum EV3ValueType {
		INT8, INT16, INT32, FLOAT, STRING;
		
		/**
		 * Ranks value types: FLOAT 1, INT32 2, INT16 3, INT8 4, and STRING falls to the default
		 * with 5.
		 */
		public int getPecitionIndex() {
			int precitionIndex = -1;
			
			switch (this) {
				case FLOAT:
					precitionIndex = 1;
					break;
				case INT32:
					precitionIndex = 2;
					break;
				case INT16:
					precitionIndex = 3;
					break;
				case INT8:
					precitionIndex = 4;
					break;
				default:
					precitionIndex = 5;
					break;
			}
			return precitionIndex;
		}
	}

	private EV3ParameterType paramType;
	private EV3ValueType valueType;
	
	/**
	 * The short form holds a six-bit signed value: sign flag 0x20 plus the five low bits kept by
	 * SHORT_VALUE_MASK.
	 */
	public static final int SHORT_VALUE_MIN = -32;
	public static final int SHORT_VALUE_MAX = 31;
	public static final byte SHORT_VALUE_MASK = (byte) 0x1F;
	public static final byte CONSTANT_SHORT_NEGATIVE = (byte) 0x20;
	public static final byte CONSTANT_SHORT_POSITIVE = (byte) 0x00;
	public static final byte VARIABLE_LONG_VALUE = (byte) 0x00;
	public static final byte VARIABLE_LONG_HANDLE = (byte) 0x10;
	public static final byte CONSTANT_LONG_VALUE = (byte) 0x00;
	public static final byte CONSTANT_LONG_LABEL = (byte) 0x20;
	public static final byte VARIABLE_LOCAL = (byte) 0x00;
	public static final byte VARIABLE_GLOBAL = (byte) 0x20;
	public static final byte TYPE_VARIABLE = (byte) 0x40;
	
	public static final byte TYPE_CONSTANT = (byte) 0x00;
	public static final byte FORMAT_SHORT = (byte) 0x00;
	public static final byte FORMAT_LONG = (byte) 0x80;
	/**
	 * The low bits of a long-form header choose what follows: codes 1, 2 and 3 mean 1, 2 and 4
	 * value bytes, and code 4 means a zero-terminated string.
	 */
	public static final byte LONG_1BYTE_FOLLOW = (byte) 1;
	public static final byte LONG_2BYTE_FOLLOW = (byte) 2;
	public static final byte LONG_4BYTE_FOLLOW = (byte) 3;
	public static final byte LONG_ZERO_TERM_STRING_2 = (byte) 4;
	  
	public static final int LONG1_VALUE_MIN = -128;
	public static final int LONG1_VALUE_MAX = 127;
	public static final int LONG2_VALUE_MIN = -32768;
	public static final int LONG2_VALUE_MAX = 32767;
	public static final int LONG4_VALUE_MIN = -2147483648;
	public static final int LONG4_VALUE_MAX = 2147483647;

	protected EV3Parameter(EV3ParameterType paramType, EV3ValueType valueType) {
		this.paramType = paramType;
		this.valueType = valueType;
	}

	/**
	 * Encoded length of an int constant, header included: 1 for -32..31, 2 up to the byte range, 3
	 * up to the short range and 5 otherwise, e.g. -129 gives 3.
	 */
	protected static int getSizeFromValue(int value) {
		int size = -1;
		if(value >=  SHORT_VALUE_MIN && value <= SHORT_VALUE_MAX){
			size = 1;
		} else if(value >=  LONG1_VALUE_MIN && value <= LONG1_VALUE_MAX){
			size = 2;
		} else if(value >=  LONG2_VALUE_MIN && value <= LONG2_VALUE_MAX){
			size = 3;
		} else {
			size = 5;
		}
		return size;
	}

	/**
	 * Storage size in bytes of a variable's value; for STRING it casts this to EV3VariableSTRING,
	 * so that case needs such an object.
	 */
	private int getValueTypeByteSize(EV3ValueType type) {
		int size = -1;
		switch (type) {
			case FLOAT:
			case INT32:
				size = 4;
				break;
			case INT16:
				size = 2;
				break;
			case INT8:
				size = 1;
				break;
			case STRING:
				size = ((EV3VariableSTRING) this).getMaxStringSize();
				break;
		}
		return size;
	}

	@Override
	public abstract int copyBytesInto(byte[] bytes, int index);

	@Override
	public abstract int getByteSize();

	/**
	 * Allocates exactly getByteSize bytes and has the subclass fill them from index 0.
	 */
	public byte[] getBytes() {
		byte[] bytes = new byte[getByteSize()];
		copyBytesInto(bytes, 0);

		return bytes;
	}

	public EV3ParameterType getParameterType() {
		return paramType;
	}

	public int getPecitionIndex() {
		return getValueType().getPecitionIndex();
	}

	public EV3ValueType getValueType() {
		return valueType;
	}
	
	protected void setValueType(EV3ValueType valueType) {
		this.valueType = valueType;
	}

	@Override
	public void writeTextProgramLines(CompilerLogger logger) {
		String logString = "  \\ ";

		byte[] bytes = getBytes();

		logString += getParameterType() + " " + getValueType() + " ";

		if (this instanceof EV3Constant) {
			logString += "Value: " + ((EV3Constant) this).getValue();
		} else if (this instanceof EV3Variable) {
			EV3Variable variable = ((EV3Variable) this);
			logString += variable.isGlobal() ? "Global" : "Local";
			// For a variable, the logged range runs from its allocation offset to the last byte of
			// its value, e.g. an INT32 at offset 8 shows [8..11].
			int startIndex = variable.getAllocation();
			int endIndex = variable.getAllocation() + getValueTypeByteSize(variable.getValueType()) - 1;
			logString += "[" + startIndex + ".." + endIndex + "]";
		}

		// The first byte carries the description and each later byte gets a marker line, so every
		// byte of the operand appears in the log; this needs getBytes to return at least one byte.
		logger.logInstruction(bytes[0], logString);

		for (int i = 1; i < bytes.length; i++) {
			logger.logInstruction(bytes[i], "    ^^^^^^^^^^^");
		}
	}
}
