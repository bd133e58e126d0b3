package com.alnolin.lms.ev3.compiler;

/**
 * An interface that allows objects 
 * to print their content as text
 * to the compiler logger! 
 *
 */
public interface ProgramPrinter 
{
	/**
	 * Writes this object's content through the given logger.
	 */
	void printProgramLines(CompilerLogger logger);
}
