/*
 * Receives a compiler's line-based log output.
 */
package com.alnolin.lms.ev3.compiler;

public interface EV3CompilerLogStream {
	void println();
	void println(String s);
	void print(String s);
}
