/*
 * Builds EV3 timer instructions by putting one timer opcode first and then its operands, and hands
 * the array to the base operation. For read, readMicro and ready, the only operand is a result
 * variable. For wait, the operands are a time followed by a timer variable.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT32;

public class EV3TimerOperation extends EV3Operation {
	
	public static EV3Operation read(EV3VariableINT32 writeValue){
		return new EV3TimerOperation(new EV3OperationElement[]{EV3ByteCode.opTIMER_READ, writeValue});
	}
	
	public static EV3Operation readMicro(EV3VariableINT32 writeValue){
		// Same layout as read, differing only in the opTIMER_READ_US opcode.
		return new EV3TimerOperation(new EV3OperationElement[]{EV3ByteCode.opTIMER_READ_US, writeValue});
	}
	
	public static EV3TimerOperation ready(EV3VariableINT32 writeValue){
		return new EV3TimerOperation(new EV3OperationElement[]{EV3ByteCode.opTIMER_READY, writeValue});
	}
	
    public static EV3TimerOperation wait(EV3ParameterINT32 time, EV3VariableINT32 timerValue){
    	return new EV3TimerOperation(new EV3OperationElement[]{EV3ByteCode.opTIMER_WAIT, time, timerValue});
    }

	protected EV3TimerOperation(EV3OperationElement[] data) {
		super(data);
	}
}
