package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;

/**
 * Subcommand byte that follows opFILENAME. The codes start at 0x10, not 0.
 */
public enum EV3MemoryOperation$EV3FilenameSubcommand implements EV3OperationElement {
	EXIST(0x10),
	TOTALSIZE(0x11),
	SPLIT(0x12),
	MERGE(0x13),
	CHECK(0x14),
	PACK(0x15),
	UNPACK(0x16);
	
	private byte _code;
	
	private EV3MemoryOperation$EV3FilenameSubcommand(int code){
		_code = (byte)code;
	}

	@Override
	public int getByteSize() {
		return 1;
	}

	@Override
	public int copyBytesInto(byte[] target, int pos) {
		// Writes one byte, which matches getByteSize.
		target[pos] = _code;
		return 1;
	}
	
	@Override
	public void writeTextProgramLines(CompilerLogger logger){
		logger.logInstruction(_code, this.toString());
	}
	
}
