package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;

/**
 * Subcommand byte that follows opFILE. The value 0x19 is not used, so the codes skip from
 * DEL_SUBFOLDER (0x18) to GET_CACHE_NAME (0x1A).
 */
public enum EV3MemoryOperation$EV3FileSubcommand implements EV3OperationElement {
	OPEN_APPEND(0x0),
	OPEN_READ(0x1),
	OPEN_WRITE(0x2),
	READ_VALUE(0x3),
	WRITE_VALUE(0x4),
	READ_TEXT(0x5),
	WRITE_TEXT(0x6),
	CLOSE(0x7),
	LOAD_IMAGE(0x8),
	GET_HANDLE(0x9),
	LOAD_PICTURE(0xA),
	GET_POOL(0xB),
	UNLOAD(0xC),
	GET_FOLDERS(0xD),
	GET_ICON(0xE),
	GET_SUBFOLDER_NAME(0xF),
	WRITE_LOG(0x10),
	CLOSE_LOG(0x11),
	GET_IMAGE(0x12),
	GET_ITEM(0x13),
	GET_CACHE_FILES(0x14),
	PUT_CACHE_FILE(0x15),
	GET_CACHE_FILE(0x16),
	DEL_CACHE_FILE(0x17),
	DEL_SUBFOLDER(0x18),
	GET_CACHE_NAME(0x1A),
	OPEN_LOG(0x1B),
	READ_BYTES(0x1C),
	WRITE_BYTES(0x1D),
	REMOVE(0x1E),
	MOVE(0x1F);
	
	private byte _code;
	
	private EV3MemoryOperation$EV3FileSubcommand(int code){
		// The largest code is 0x1F, so the narrowing cast to byte never changes a value.
		_code = (byte)code;
	}

	@Override
	public int getByteSize() {
		return 1;
	}

	@Override
	public int copyBytesInto(byte[] target, int pos) {
		// Writes a single byte and reports 1 as the number of bytes written, which must stay equal
		// to getByteSize.
		target[pos] = _code;
		return 1;
	}
	
	@Override
	public void writeTextProgramLines(CompilerLogger logger){
		logger.logInstruction(_code, this.toString());
	}
	
}
