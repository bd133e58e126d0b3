/*
 * Defines one piece of an encoded operation, which can write its bytes, report how many there are,
 * and log itself.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;

public interface EV3OperationElement {
	public int copyBytesInto(byte[] destination, int offset);
	public int getByteSize();
	public void writeTextProgramLines(CompilerLogger logger);
}
