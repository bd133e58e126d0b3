/*
 * Produces the instruction list for comparing two parameters into an INT8 result variable. When
 * the operands' value types differ, it first appends a move of one operand into a new temporary of
 * the other operand's type, so that both compared values share one type. It then picks the
 * comparison bytecode from the relation and the first operand's type, which is the type after any
 * conversion. Finally it appends one compare operation made of the opcode, both operands and the
 * result. The returned list therefore holds one or two operations, in the order they run.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Parameter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

public class EV3CompareOperation extends EV3Operation {
	/**
	 * Each of these relations maps to one of four type-specific opcodes in compare.
	 */
	public static enum EV3ComparationType {
		LT,
		GT,
		EQ,
		NEQ,
		LTE,
		GTE
	}
	
	////////
	// OP //
	////////
	
	private EV3CompareOperation(EV3OperationElement[] elements) {
		super(elements);
	}

	public static EV3OperationList compare(EV3ComparationType type, EV3Parameter a, EV3Parameter b, EV3VariableINT8 result) {
		EV3ByteCode cod = null;
		EV3Parameter pa = a;
		EV3Parameter pb = b;
		
		// Any conversion move goes first in the returned list, then the compare.
		EV3OperationList ol = new EV3OperationList();
		
		// Operands of different types: move the less precise one into a temporary of the other's type
		if (a.getValueType() != b.getValueType()) {
			// The operand with the higher getPecitionIndex keeps its type, and the other is
			// converted. If the types differ but the indexes are equal, the else branch converts a
			// to b's type.
			if (a.getPecitionIndex() > b.getPecitionIndex()) {
				EV3Variable temp = new EV3Variable(false, false, a.getValueType());
				
				// The move is added to the list before the compare, so the temporary is filled
				// before it is read.
				ol.add(EV3MoveOperation.move(b, temp));
				pb = temp;
			} else {
				EV3Variable temp = new EV3Variable(false, false, b.getValueType());
				
				ol.add(EV3MoveOperation.move(a, temp));
				pa = temp;
			}
		}
		
		// The opcode is chosen from pa's type, which after the conversion step matches pb's type.
		switch (type) {
		case EQ:
			switch (pa.getValueType()) {
			
			case FLOAT:
				cod = EV3ByteCode.opCP_EQF;
				break;
			case INT8:
				cod = EV3ByteCode.opCP_EQ8;
				break;
			case INT16:
				cod = EV3ByteCode.opCP_EQ16;
				break;
			case INT32:
				cod = EV3ByteCode.opCP_EQ32;
				break;
			default:
				break;
			}
			break;
		case GTE:
			switch (pa.getValueType()) {
			
			case FLOAT:
				cod = EV3ByteCode.opCP_GTEQF;
				break;
			case INT8:
				cod = EV3ByteCode.opCP_GTEQ8;
				break;
			case INT16:
				cod = EV3ByteCode.opCP_GTEQ16;
				break;
			case INT32:
				cod = EV3ByteCode.opCP_GTEQ32;
				break;
			default:
				break;
			}
			break;
		case GT:
			switch (pa.getValueType()) {
			
			case FLOAT:
				cod = EV3ByteCode.opCP_GTF;
				break;
			case INT8:
				cod = EV3ByteCode.opCP_GT8;
				break;
			case INT16:
				cod = EV3ByteCode.opCP_GT16;
				break;
			case INT32:
				cod = EV3ByteCode.opCP_GT32;
				break;
			default:
				break;
			}
			break;
		case LTE:
			switch (pa.getValueType()) {
			
			case FLOAT:
				cod = EV3ByteCode.opCP_LTEQF;
				break;
			case INT8:
				cod = EV3ByteCode.opCP_LTEQ8;
				break;
			case INT16:
				cod = EV3ByteCode.opCP_LTEQ16;
				break;
			case INT32:
				cod = EV3ByteCode.opCP_LTEQ32;
				break;
			default:
				break;
			}
			break;
		case LT:
			switch (pa.getValueType()) {
			
			case FLOAT:
				cod = EV3ByteCode.opCP_LTF;
				break;
			case INT8:
				cod = EV3ByteCode.opCP_LT8;
				break;
			case INT16:
				cod = EV3ByteCode.opCP_LT16;
				break;
			case INT32:
				cod = EV3ByteCode.opCP_LT32;
				break;
			default:
				break;
			}
			break;
		case NEQ:
			switch (pa.getValueType()) {
			
			case FLOAT:
				cod = EV3ByteCode.opCP_NEQF;
				break;
			case INT8:
				cod = EV3ByteCode.opCP_NEQ8;
				break;
			case INT16:
				cod = EV3ByteCode.opCP_NEQ16;
				break;
			case INT32:
				cod = EV3ByteCode.opCP_NEQ32;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		
		// The element order is opcode, first operand, second operand, result. pa or pb may be the
		// temporary rather than the caller's parameter.
		ol.add(new EV3CompareOperation(new EV3OperationElement[] {cod, pa, pb, result}));
		return ol;
	}
	
	
}
