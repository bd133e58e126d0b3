/*
 * Emits the LMS opAND8 instruction: the opcode, then two INT8 inputs, then the INT8 variable that
 * receives the result, in that order.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;

public class EV3LogicOperation extends EV3Operation {

	protected EV3LogicOperation(EV3OperationElement[] elements) {
		super(elements);
	}
	
	public static EV3Operation and8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3LogicOperation(new EV3OperationElement[]{
				EV3ByteCode.opAND8,
				a, b, result
		});
	}
	
}
