package com.alnolin.lms.ev3.compiler;

/**
 * Receives a compiled program's text listing as byte lines and comment lines; as a CompilerLogger
 * it takes the same lines under their CompilerLogger names.
 */
public interface EV3TextProgramWriter extends CompilerLogger {
	void printCommentLine(String comment);
	void printProgramLine(byte value, String description);

	default void logInstruction(byte opCode, String txt) {
		printProgramLine(opCode, txt);
	}

	default void logComment(String comment) {
		printCommentLine(comment);
	}
}
