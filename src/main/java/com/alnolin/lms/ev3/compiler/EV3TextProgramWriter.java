package com.alnolin.lms.ev3.compiler;

/**
 * Receives a compiled program's text listing as byte lines and comment lines.
 */
public interface EV3TextProgramWriter {
	void printCommentLine(String comment);
	void printProgramLine(byte value, String description);
}
