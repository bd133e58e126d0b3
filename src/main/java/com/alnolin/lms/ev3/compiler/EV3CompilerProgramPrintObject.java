/*
 * Objects that can write their program listing to a writer.
 */
package com.alnolin.lms.ev3.compiler;

public interface EV3CompilerProgramPrintObject {
	void printProgramLines(EV3TextProgramWriter dest);
}
