package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;

/**
 * Subcode byte that follows opMATH. Values run from 0x1 to 0x15 with no gaps, and each one is
 * written as exactly one byte.
 */
public enum EV3MathOperation$EV3MathSubcode implements EV3OperationElement {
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
	
	private EV3MathOperation$EV3MathSubcode(int code){
		// All codes fit in one byte, so the narrowing cast loses nothing.
		_code = (byte)code;
	}

	public byte getCode(){
		return _code;
	}
	
	@Override
	public int getByteSize() {
		return 1;
	}

	@Override
	public int copyBytesInto(byte[] target, int pos) {
		target[pos] = getCode();
		return 1;
	}
	
	@Override
	public void writeTextProgramLines(CompilerLogger logger){
		logger.logInstruction(_code, this.toString());
	}
	
}
