/*
 * Builds file-system instructions: opFILE with a subcommand for loading an image, and opFILENAME
 * with PACK or UNPACK. The two nested enums supply the subcommand byte written right after the
 * opcode, and each constant serializes to exactly one byte. The remaining operands are emitted in
 * the order of the element array.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterSTRING;

public class EV3MemoryOperation extends EV3Operation {

	protected EV3MemoryOperation(EV3OperationElement[] elements) {
		super(elements);
	}
	
	/**
	 * The operand order after the subcommand is programID, filename, then the image size and
	 * address, and it must match that order.
	 */
	public static EV3Operation loadImage(EV3VMOperation.EV3ProgramID programID, EV3ParameterSTRING filename, EV3ParameterINT32 imageSize, EV3ParameterINT32 imageAddress){
		return new EV3MemoryOperation(new EV3OperationElement[]{
				EV3ByteCode.opFILE,
				EV3MemoryOperation.EV3FileSubcommand.LOAD_IMAGE,
				programID,
				filename,
				imageSize,
				imageAddress
		});
	}
	
	/**
	 * pack and unpack differ only in the subcommand byte; both take a single string operand after
	 * it.
	 */
	public static EV3Operation pack(EV3ParameterSTRING filename){
		return new EV3MemoryOperation(new EV3OperationElement[]{
				EV3ByteCode.opFILENAME,
				EV3MemoryOperation.EV3FilenameSubcommand.PACK,
				filename
		});
	}
	
	public static EV3Operation unpack(EV3ParameterSTRING filename){
		return new EV3MemoryOperation(new EV3OperationElement[]{
				EV3ByteCode.opFILENAME,
				EV3MemoryOperation.EV3FilenameSubcommand.UNPACK,
				filename
		});
	}
	

	/**
	 * Subcommand codes for opFILE, from 0x00 to 0x1F. No constant here uses 0x19.
	 */
	public enum EV3FileSubcommand implements EV3OperationElement {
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
	
		/**
		 * The int is narrowed to a byte; every value listed fits within 0x00 to 0x1F.
		 */
		private EV3FileSubcommand(int code){
			_code = (byte)code;
		}

		@Override
		public int getByteSize() {
			return 1;
		}

		@Override
		public int copyBytesInto(byte[] target, int pos) {
			target[pos] = _code;
			return 1;
		}
	
		@Override
		public void writeTextProgramLines(CompilerLogger logger){
			logger.logInstruction(_code, this.toString());
		}
	
	}

	/**
	 * Subcommand codes for opFILENAME, numbered from 0x10 to 0x16.
	 */
	public enum EV3FilenameSubcommand implements EV3OperationElement {
		EXIST(0x10),
		TOTALSIZE(0x11),
		SPLIT(0x12),
		MERGE(0x13),
		CHECK(0x14),
		PACK(0x15),
		UNPACK(0x16);
	
		private byte _code;
	
		private EV3FilenameSubcommand(int code){
			_code = (byte)code;
		}

		@Override
		public int getByteSize() {
			return 1;
		}

		/**
		 * Same one-byte encoding as EV3FileSubcommand: writes the code at pos and returns 1.
		 */
		@Override
		public int copyBytesInto(byte[] target, int pos) {
			target[pos] = _code;
			return 1;
		}
	
		@Override
		public void writeTextProgramLines(CompilerLogger logger){
			logger.logInstruction(_code, this.toString());
		}
	
	}
}
