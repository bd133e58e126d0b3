package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;

/**
 * The sound subcode written as a single byte right after the sound opcode.
 */
public enum EV3SoundOperation$EV3SoundSubcode implements EV3OperationElement {
	BREAK  (0), 
	TONE   (1),
	PLAY   (2),
	REPEAT (3),
	SERVICE(4);

	
	private byte _code;
	
	private EV3SoundOperation$EV3SoundSubcode(int code){
		// The code is narrowed to a byte; every listed value fits.
		_code = (byte)code;
	}
	
	@Override
	public int copyBytesInto(byte[] bytes, int pos) {
		// This writes exactly one byte at pos and returns 1, which must match getByteSize.
		bytes[pos] = getCode();
		return 1;
	}

	@Override
	public int getByteSize() {
		return 1;
	}
	
	public byte getCode(){
		return _code;
	}
	
	@Override
	public void writeTextProgramLines(CompilerLogger log) {
		log.logInstruction(_code, toString());
	}

}
