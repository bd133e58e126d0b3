/*
 * Builds LMS jump instructions: unconditional, compare-and-jump, and jumps on a true or false INT8
 * variable. In each, an EV3JumpLabelPointer is the last element. Each factory creates that
 * pointer, places it in the element array and keeps a reference to it. updatePointer can then fill
 * in the offset once the instruction's place in the byte stream is known. jumpCompare may need a
 * move into a temporary before the jump, so it returns an operation list rather than a single
 * operation.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Parameter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

public class EV3JumpOperation extends EV3Operation {

	/**
	 * Same object as the last element of this operation's elements, so setting its offset changes
	 * the bytes this operation encodes.
	 */
	private EV3JumpLabelPointer _pointer;
	
	private EV3JumpOperation(EV3OperationElement[] elements, EV3JumpLabelPointer pointer) {
		super(elements);
		_pointer = pointer;
	}
	
	public static EV3JumpOperation jump(EV3JumpLabel label){
		EV3JumpLabelPointer pointer = new EV3JumpLabelPointer(label);
		return new EV3JumpOperation(new EV3OperationElement[]{
				EV3ByteCode.opJR,
				pointer
		}, pointer);
	}
	
	/**
	 * The opcode is chosen from firstValue's type after any conversion. Example: for GT with an
	 * INT8 first value and an INT32 second value, where INT32 has the higher precision index, the
	 * first value is moved into an INT32 temporary and opJR_GT32 is emitted.
	 */
	public static EV3OperationList jumpCompare(EV3CompareOperation.EV3ComparationType comparationType, EV3Parameter firstValue, EV3Parameter secondValue, EV3JumpLabel label){
		EV3OperationList list = new EV3OperationList();
		
		// Both operands must share a type: the lower-precision one is moved into a temporary of the other's type
		if(firstValue.getValueType() != secondValue.getValueType()){
			// The higher precision index decides the common type. When the indexes are equal but
			// the types differ, the else branch converts firstValue to secondValue's type.
			if(firstValue.getPecitionIndex() > secondValue.getPecitionIndex()){
				EV3Variable tempVar = new EV3Variable(false, false, firstValue.getValueType());
				list.add(EV3MoveOperation.move(secondValue, tempVar));
				secondValue = tempVar;
			}
			else{
				EV3Variable tempVar = new EV3Variable(false, false, secondValue.getValueType());
				list.add(EV3MoveOperation.move(firstValue, tempVar));
				firstValue = tempVar;
			}
		}
		
		// Stays null for any value type other than INT8, INT16, INT32 and FLOAT, or for a
		// comparison type not listed. That leads to the exception below.
		EV3ByteCode command = null;
		switch(comparationType){
		case EQ:
			switch(firstValue.getValueType()){
			case INT8:
				command = EV3ByteCode.opJR_EQ8;
				break;
			case INT16:
				command = EV3ByteCode.opJR_EQ16;
				break;
			case INT32:
				command = EV3ByteCode.opJR_EQ32;
				break;
			case FLOAT:
				command = EV3ByteCode.opJR_EQF;
				break;
			}
			break;
		case GT:
			switch(firstValue.getValueType()){
			case INT8:
				command = EV3ByteCode.opJR_GT8;
				break;
			case INT16:
				command = EV3ByteCode.opJR_GT16;
				break;
			case INT32:
				command = EV3ByteCode.opJR_GT32;
				break;
			case FLOAT:
				command = EV3ByteCode.opJR_GTF;
				break;
			}
			break;
		case GTE:
			switch(firstValue.getValueType()){
			case INT8:
				command = EV3ByteCode.opJR_GTEQ8;
				break;
			case INT16:
				command = EV3ByteCode.opJR_GTEQ16;
				break;
			case INT32:
				command = EV3ByteCode.opJR_GTEQ32;
				break;
			case FLOAT:
				command = EV3ByteCode.opJR_GTEQF;
				break;
			}
			break;
		case LT:
			switch(firstValue.getValueType()){
			case INT8:
				command = EV3ByteCode.opJR_LT8;
				break;
			case INT16:
				command = EV3ByteCode.opJR_LT16;
				break;
			case INT32:
				command = EV3ByteCode.opJR_LT32;
				break;
			case FLOAT:
				command = EV3ByteCode.opJR_LTF;
				break;
			}
			break;
		case LTE:
			switch(firstValue.getValueType()){
			case INT8:
				command = EV3ByteCode.opJR_LTEQ8;
				break;
			case INT16:
				command = EV3ByteCode.opJR_LTEQ16;
				break;
			case INT32:
				command = EV3ByteCode.opJR_LTEQ32;
				break;
			case FLOAT:
				command = EV3ByteCode.opJR_LTEQF;
				break;
			}
			break;
		case NEQ:
			switch(firstValue.getValueType()){
			case INT8:
				command = EV3ByteCode.opJR_NEQ8;
				break;
			case INT16:
				command = EV3ByteCode.opJR_NEQ16;
				break;
			case INT32:
				command = EV3ByteCode.opJR_NEQ32;
				break;
			case FLOAT:
				command = EV3ByteCode.opJR_NEQF;
				break;
			}
			break;
		}
		
		if(command == null){
			throw new IllegalArgumentException("This comparation type is not supported! (" + comparationType + ")");
		}
		
		// Encodes as 0 until updatePointer is called.
		EV3JumpLabelPointer pointer = new EV3JumpLabelPointer(label);
		EV3OperationElement[] elements = new EV3OperationElement[]{
			command,
			firstValue,
			secondValue,
			pointer
		};
		
		list.add(new EV3JumpOperation(elements, pointer));
		
		return list;
	}
	
	/**
	 * Layout is opJR_FALSE, the INT8 variable, then the label pointer; jumpTrue uses the same
	 * layout with opJR_TRUE.
	 */
	public static EV3JumpOperation jumpFalse(EV3VariableINT8 variable, EV3JumpLabel label){
		EV3JumpLabelPointer pointer = new EV3JumpLabelPointer(label);
		return new EV3JumpOperation(new EV3OperationElement[]{
				EV3ByteCode.opJR_FALSE,
				variable,
				pointer
		}, pointer);
	}
	
	public static EV3JumpOperation jumpTrue(EV3VariableINT8 variable, EV3JumpLabel label){
		EV3JumpLabelPointer pointer = new EV3JumpLabelPointer(label);
		return new EV3JumpOperation(new EV3OperationElement[]{
				EV3ByteCode.opJR_TRUE,
				variable,
				pointer
		}, pointer);
	}
	
	/**
	 * currentProgramStreamSize is the number of bytes before this operation. Adding getByteSize
	 * gives the end of the instruction, which is also the end of the pointer because it is the
	 * last element. Example: 100 bytes before and a 4-byte instruction give 104.
	 */
	public void updatePointer(int currentProgramStreamSize){
		_pointer.calcultateOffset(getByteSize() + currentProgramStreamSize);
	}
	
}
