/*
 * Factory methods that turn arithmetic calls into element arrays: an opcode, then the inputs, then
 * the result variable. Width-specific variants (8, 16, 32 and FLOAT) each pick their own opcode,
 * and the parameter types hold operands to the matching width. abs instead uses the generic opMATH
 * opcode followed by a one-byte subcode from the nested enum, placed between the opcode and the
 * operands.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;

public class EV3MathOperation extends EV3Operation {

	protected EV3MathOperation(EV3OperationElement[] elements) {
		super(elements);
	}

	/**
	 * Encoded as opMATH, the ABS subcode byte, the FLOAT input, then the FLOAT result. The subcode
	 * selects the function.
	 */
	public static EV3Operation abs(EV3ParameterFLOAT a, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMATH,
				EV3MathOperation.EV3MathSubcode.ABS,
				a, result
		});
	}
	
	/**
	 * All two-input methods below share this layout: opcode, a, b, result. The order of a and b in
	 * the array is the order in the byte stream.
	 */
	public static EV3Operation add16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADD16,
				a, b, result
		});
	}
	
	public static EV3Operation add32(EV3ParameterINT32 a, EV3ParameterINT32 b, EV3VariableINT32 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADD32,
				a, b, result
		});
	}
	
	public static EV3Operation add8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADD8,
				a, b, result
		});
	}
	
	public static EV3Operation addFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADDF,
				a, b, result
		});
	}
	
	/**
	 * a is written before b; swapping the arguments swaps the operands in the emitted instruction.
	 */
	public static EV3Operation div16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opDIV16,
				a, b, result
		});
	}
	
	public static EV3Operation div8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opDIV8,
				a, b, result
		});
	}
	
	public static EV3Operation divFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opDIVF,
				a, b, result
		});
	}
	
	public static EV3Operation mul16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMUL16,
				a, b, result
		});
	}
	
	public static EV3Operation mul32(EV3ParameterINT32 a, EV3ParameterINT32 b, EV3VariableINT32 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMUL32,
				a, b, result
		});
	}
	
	public static EV3Operation mul8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMUL8,
				a, b, result
		});
	}
	
	public static EV3Operation mulFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMULF,
				a, b, result
		});
	}
	
	/**
	 * As with division, a precedes b in the stream, so the argument order matters.
	 */
	public static EV3Operation sub16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUB16,
				a, b, result
		});
	}
	
	public static EV3Operation sub32(EV3ParameterINT32 a, EV3ParameterINT32 b, EV3VariableINT32 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUB32,
				a, b, result
		});
	}
	
	public static EV3Operation sub8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUB8,
				a, b, result
		});
	}
	
	public static EV3Operation subFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUBF,
				a, b, result
		});
	}
	

	/**
	 * One-byte function selectors written directly after opMATH. Each constant's code is the byte
	 * value emitted, and every constant always occupies exactly one byte.
	 */
	public enum EV3MathSubcode implements EV3OperationElement {
		EXP(0x1),
		MOD(0x2),
		FLOOR(0x3),
		CEIL(0x4),
		ROUND(0x5),
		ABS(0x6),
		NEGATE(0x7),
		SQRT(0x8),
		LOG(0x9),
		LN(0xA),
		SIN(0xB),
		COS(0xC),
		TAN(0xD),
		ASIN(0xE),
		ACOS(0xF),
		ATAN(0x10),
		MOD8(0x11),
		MOD16(0x12),
		MOD32(0x13),
		POW(0x14),
		TRUNC(0x15);
	
		private byte _code;
	
		private EV3MathSubcode(int code){
			// Narrowed to byte; every code here is between 0x01 and 0x15, so none of them loses
			// bits.
			_code = (byte)code;
		}

		public byte getCode(){
			return _code;
		}
	
		@Override
		public int getByteSize() {
			return 1;
		}

		/**
		 * Writes the single code byte at pos and returns 1 so the caller can advance its position.
		 * target must have room at pos, or the array store throws ArrayIndexOutOfBoundsException.
		 */
		@Override
		public int copyBytesInto(byte[] target, int pos) {
			target[pos] = getCode();
			return 1;
		}
	
		/**
		 * Logs the raw code together with the constant's name, so the text listing shows both.
		 */
		@Override
		public void writeTextProgramLines(CompilerLogger logger){
			logger.logInstruction(_code, this.toString());
		}
	
	}
}
