/*
 * An INT16 constant operand that starts at zero and is later overwritten with the relative offset
 * from a jump instruction to its label. It logs an extra comment line before the normal constant
 * output.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Parameter;

public class EV3JumpLabelPointer extends EV3ConstantINT16 {
	
	private EV3JumpLabel _label;
	
	public EV3JumpLabelPointer(EV3JumpLabel label){
		super(0);
		setValueType(EV3Parameter.EV3ValueType.INT16);
		_label = label;
	}
	
	/**
	 * pointerEndPos is the stream position just past the jump instruction, as
	 * EV3JumpOperation.updatePointer passes it. The label turns that position into the offset
	 * value stored here.
	 */
	public void calcultateOffset(int pointerEndPos){
		setValue(_label.getJumpOffset(pointerEndPos));
		setValueType(EV3Parameter.EV3ValueType.INT16);
	}

	@Override
	public int copyBytesInto(byte[] target, int pos) {
		return super.copyBytesInto(target, pos);
	}

	@Override
	public int getByteSize() {
		return super.getByteSize();
	}

	@Override
	public void writeTextProgramLines(CompilerLogger logger) {
		logger.logComment("Label: " + super.getValueType());
		super.writeTextProgramLines(logger);
	}
}
