/*
 * Receives text describing each emitted instruction and free comments while a program is printed.
 */
package com.alnolin.lms.ev3.compiler;

public interface CompilerLogger 
{
	public void logInstruction(byte opCode, String txt);
	public void logComment(String comment);
}
