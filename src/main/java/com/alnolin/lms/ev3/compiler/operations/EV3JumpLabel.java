/*
 * Marks a jump target in an operation list: it writes no bytes and prints nothing, but remembers
 * the position it was given so that jumps can compute relative offsets. setPosition also counts
 * how many times in a row the same non-zero position arrived, exposed through getQuality.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;

public class EV3JumpLabel extends EV3Operation {
	private int _position = -1;
	private int _quality = 0;
	
	public EV3JumpLabel() {
		super(null);
	}

	@Override
	public int copyBytesInto(byte[] target, int offset) {
		return 0;
	}

	@Override
	public int getByteSize() {
		return 0;
	}
	
	@Override
	public void printProgramLines(CompilerLogger logger) {
	}
	
	public int getJumpOffset(int position) {
		// A label at position 40 and a jump at 25 give an offset of 15.
		return (this._position - position);
	}
	
	// Counts how often in a row the same non-zero position was set
	public void setPosition(int position) {
		// Setting 12 three times yields quality 0, 1 and 2. Repeating 0, or any change of value,
		// resets the quality to 0.
		if (_position == position && position != 0) {
			_quality++;
		}
		else {
			_quality = 0;
		}
		
		_position = position;
	}

	public int getQuality() {
		return _quality;
	}
}
