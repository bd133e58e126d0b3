package com.alnolin.lms.ev3.compiler.blocks;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation;

public class MotorBlock 
{
	/**
	 * Turns on a motor variable port at a given power
	 * @return Program sequence
	 */
	public static EV3OperationList startPower(EV3ParameterINT8 port, 
			  						   EV3ParameterINT8 power, 
			  						   EV3ParameterINT8 resetCount)
	{
		EV3OperationList program;
		program = new EV3OperationList();
		
		// Setup the ports properly
		program.add(EV3OutputOperation.power(EV3OutputOperation.layer0, port, power)); // Set power!		
		// Start the motor
		program.add(EV3OutputOperation.start(EV3OutputOperation.layer0, port));
		
		return program;
	}
}
