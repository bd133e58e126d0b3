package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterSTRING;

/**
 * File and filename operations. Each one is a main opcode followed by a one-byte subcommand and
 * then the operands.
 */
public class EV3MemoryOperation extends EV3Operation {

	protected EV3MemoryOperation(EV3OperationElement[] elements) {
		super(elements);
	}
	
	/**
	 * The operand order after the subcommand is programID, filename, then the two INT32 values,
	 * and it must match that order.
	 */
	public static EV3Operation loadImage(EV3VMOperation$EV3ProgramID programID, EV3ParameterSTRING filename, EV3ParameterINT32 firstValue, EV3ParameterINT32 secondValue){
		return new EV3MemoryOperation(new EV3OperationElement[]{
				EV3ByteCode.opFILE,
				EV3MemoryOperation$EV3FileSubcommand.LOAD_IMAGE,
				programID,
				filename,
				firstValue,
				secondValue
		});
	}
	
	/**
	 * The only difference between pack and unpack is the subcommand byte.
	 */
	public static EV3Operation pack(EV3ParameterSTRING filename){
		return new EV3MemoryOperation(new EV3OperationElement[]{
				EV3ByteCode.opFILENAME,
				EV3MemoryOperation$EV3FilenameSubcommand.PACK,
				filename
		});
	}
	
	public static EV3Operation unpack(EV3ParameterSTRING filename){
		return new EV3MemoryOperation(new EV3OperationElement[]{
				EV3ByteCode.opFILENAME,
				EV3MemoryOperation$EV3FilenameSubcommand.UNPACK,
				filename
		});
	}
	
}
