/*
 * Builds communication operations (getting and setting the brick name, opening, reading and
 * checking mailboxes) as ordered arrays of operation elements passed to the EV3Operation
 * superclass. Three nested enums supply one-byte codes. Each enum writes its code at the given
 * offset, reports a size of 1, and logs the code with its enum name. Static factory methods lay
 * out the opcode, any subcode, then the parameters in the fixed order each instruction uses. Where
 * an instruction carries a count or a size, the factory inserts it as an INT8 constant computed
 * from its arguments.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Parameter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableSTRING;

public class EV3ComOperation extends EV3Operation{
	/**
	 * Data format byte placed inside a mailbox-open operation. The int passed to the constructor
	 * is cast to byte, and every listed value from 0x00 to 0x13 fits unchanged.
	 */
	public static enum EV3CommDataFormat implements EV3OperationElement{
		DATA_8		( 0x00 ),	
		DATA_16		( 0x01 ),	
		DATA_32		( 0x02 ),	
		DATA_F		( 0x03 ),	
		DATA_S		( 0x04 ),	
		DATA_V		( 0x07 ),	
		DATA_PCT	( 0x10 ),
		DATA_RAW	( 0x12 ),
		DATA_SI		( 0x13 );	
		
		private byte _code;
		
		EV3CommDataFormat(int code) {
			_code = (byte)code;
		}
		
		@Override
		public int copyBytesInto(byte[] target, int offset) {
			target[offset] = _code;
			return 1;
		}

		@Override
		public int getByteSize() {
			return 1;
		}
		
		@Override
		public void writeTextProgramLines(CompilerLogger logger) {
			logger.logInstruction(_code, this.toString());
		}
	}
	
	/**
	 * Subcode byte that follows opCOM_GET and selects which setting is read.
	 */
	public static enum EV3ComGetSubcode implements EV3OperationElement {
		GET_ON_OFF		( 0x01 ),
		GET_VISIBLE		( 0x02 ),
		GET_RESULT		( 0x04 ),
		GET_PIN			( 0x05 ),
		SEARCH_ITEMS	( 0x08 ),
		SEARCH_ITEM		( 0x09 ),
		FAVOUR_ITEMS	( 0x0A ),
		FAVOUR_ITEM		( 0x0B ),
		GET_ID			( 0x0C ),
		GET_BRICKNAME	( 0x0D ),
		GET_NETWORK		( 0x0E ),
		GET_PRESENT		( 0x0F ),
		GET_ENCRYPT		( 0x10 ),
		CONNEC_ITEMS	( 0x11 ),
		CONNEC_ITEM		( 0x12 ),
		GET_INCOMING	( 0x13 ),
		GET_MODE2		( 0x14 ); 
		
		private byte _code;
		
		EV3ComGetSubcode(int code) {
			_code = (byte)code;
		}
		
		public byte getCode() {
			return _code;
		}
		
		@Override
		public int copyBytesInto(byte[] target, int offset) {
			target[offset] = getCode();
			return 1;
		}

		@Override
		public int getByteSize() {
			return 1;
		}
		
		@Override
		public void writeTextProgramLines(CompilerLogger logger) {
			logger.logInstruction(_code, this.toString());
		}
	}
	
	/**
	 * Subcode byte that follows opCOM_SET and selects which setting is written.
	 */
	public static enum EV3ComSetSubcode implements EV3OperationElement {
		SET_ON_OFF		( 0x01 ),
		SET_VISIBLE		( 0x02 ),
		SET_SEARCH		( 0x03 ),
		SET_PIN			( 0x05 ),
		SET_CONNECTION	( 0x07 ),
		SET_BRICKNAME	( 0x08 ),
		SET_MOVEUP		( 0x09 ),
		SET_MOVEDOWN	( 0x0A ),
		SET_ENCRYPT		( 0x0B ),
		SET_SSID		( 0x0C ),
		SET_MODE2		( 0x0D );
		
		private byte _code;
		
		EV3ComSetSubcode(int code) {
			_code = (byte)code;
		}
		
		public byte getCode() {
			return _code;
		}
		
		@Override
		public int copyBytesInto(byte[] target, int offset) {
			target[offset] = getCode();
			return 1;
		}

		@Override
		public int getByteSize() {
			return 1;
		}
		
		@Override
		public void writeTextProgramLines(CompilerLogger logger) {
			logger.logInstruction(_code, this.toString());
		}
	}
	
	////////////////
	// Operations //
	////////////////
	
	protected EV3ComOperation(EV3OperationElement[] elements) {
		super(elements);
	}
	
	public static EV3ComOperation getBrickName(EV3VariableSTRING name) {
		// The elements run opcode, subcode, then the name variable's maximum string size as an
		// INT8 constant, then the variable itself. A string variable with a maximum size of 20,
		// for example, puts the constant 20 before it.
		return new EV3ComOperation(new EV3OperationElement[] {EV3ByteCode.opCOM_GET, EV3ComGetSubcode.GET_BRICKNAME, new EV3ConstantINT8(name.getMaxStringSize()), name});
	}
	
	public static EV3ComOperation mailboxOpen(EV3ParameterINT8 source, EV3ParameterSTRING name, EV3CommDataFormat format, EV3ParameterINT16 destination) {
		// The constant 1 is fixed and always sits between the format byte and the destination,
		// giving six elements in every case.
		return new EV3ComOperation(new EV3OperationElement[] {EV3ByteCode.opMAILBOX_OPEN, source, name, format, new EV3ConstantINT8(1), destination});
	}

	public static EV3ComOperation mailboxRead(EV3ParameterINT8 source, EV3ParameterINT16 name, EV3Parameter[] destinations) {
		// There are four fixed header slots plus one slot per destination. Three destinations give
		// seven elements, with the constant 3 at index 3.
		EV3OperationElement[] elements = new EV3OperationElement[destinations.length + 4];
						      elements[0] = EV3ByteCode.opMAILBOX_READ;
							  elements[1] = source;
							  elements[2] = name;
							  // The count is taken from the array length, so an empty array yields
							  // a count of 0 and a four-element operation.
							  elements[3] = new EV3ConstantINT8(destinations.length);
		
		// Copies the destinations in order, starting right after the header.
		for (int i = 0; i < destinations.length; i++) {
			elements[i+4] = destinations[i];
		}
		
		return new EV3ComOperation(elements);
	}
	
	public static EV3ComOperation mailboxReady(EV3ParameterINT8 source) {
		return new EV3ComOperation(new EV3OperationElement[] {EV3ByteCode.opMAILBOX_READY, source});
	}
	
	public static EV3ComOperation setBrickName(EV3ParameterSTRING name) {
		// Unlike getBrickName, no size constant is emitted; only the opcode, the subcode and the
		// name follow one another.
		return new EV3ComOperation(new EV3OperationElement[] {EV3ByteCode.opCOM_SET, EV3ComSetSubcode.SET_BRICKNAME, name});
	}
	
	public static EV3ComOperation setBrickName(String name) {
		// Wraps the Java string in a string constant and delegates to the parameter overload.
		return EV3ComOperation.setBrickName(new EV3ConstantSTRING(name));
	}
}
