/*
 * Builds operation lists that make a program wait on a sensor. waitTouch returns a polling loop: a
 * label, a read of the port into a float, a copy of that reading into an INT8, and a conditional
 * jump back to the label. Each call creates its own label and variables, so two waits in one
 * program share nothing.
 */
package com.alnolin.lms.ev3.compiler.blocks;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation.EV3ComparationType;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;

public class SensorBlock 
{
	/**
	 * Loops until the touch sensor on the given port reads 1 (pressed).
	 */
	public static EV3OperationList waitTouch(EV3ParameterINT8 port)
	{
		EV3OperationList list;
		EV3VariableFLOAT touchFloat; 
		EV3VariableINT8 touchInt;
		EV3JumpLabel jumpLabel;
		
		list = new EV3OperationList();
		touchFloat = new EV3VariableFLOAT(false, false);
		touchInt = new EV3VariableINT8(false, false);
		
		jumpLabel = new EV3JumpLabel();
		
		// The label goes before the read so that the jump at the end repeats the read as well.
		list.add(jumpLabel);		
		// Reads the port into touchFloat, which is passed as a one-element output array.
		list.add(EV3InputOperation.readySI(EV3InputOperation.layer0, port, new EV3ConstantINT8(0), new EV3ConstantINT8(-1), new EV3VariableFLOAT[]{touchFloat}));
		// The comparison below works on touchInt, so the float reading is moved into the INT8
		// variable first.
		list.add(EV3MoveOperation.move(touchFloat, touchInt));		
		// Jumps back while touchInt != 1. The loop falls through only on a reading of exactly 1.
		list.add(EV3JumpOperation.jumpCompare(EV3ComparationType.NEQ, touchInt, new EV3ConstantINT8(1), jumpLabel));
		
		return list;
	}
	
	
}
