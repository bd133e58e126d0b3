/*
 * Encodes a reference to a program object as an INT16 constant that holds the object's ID. The
 * constant starts at -1 and is updated only inside getByteSize.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.holders.EV3ProgramObject;
import com.alnolin.lms.ev3.compiler.operations.EV3OperationElement;

public class EV3ProgramObjectPointer implements EV3OperationElement{

	private EV3ProgramObject obj;
	
	private EV3ConstantINT16 objID;
	
	public EV3ProgramObjectPointer(EV3ProgramObject obj){
		this.obj = obj;
		objID = new EV3ConstantINT16(-1);
	}
	
	@Override
	public int copyBytesInto(byte[] buffer, int offset) {
		return objID.copyBytesInto(buffer, offset);
	}

	@Override
	public int getByteSize() {
		// Takes the object's ID at sizing time, so getByteSize must run before copyBytesInto or
		// writeTextProgramLines for them to emit the current ID rather than -1.
		objID.setValue(obj.getProgramObjectID());
		return objID.getByteSize();
	}

	@Override
	public void writeTextProgramLines(CompilerLogger logger) {
		objID.writeTextProgramLines(logger);
	}


}
