/*
 * Contract for one unit in a program image, such as a thread. It receives its instruction offset
 * through allocate, writes a fixed-size header and a code block separately, reports the variables
 * it uses and keeps a link to its owning program.
 */
package com.alnolin.lms.ev3.compiler.holders;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.ProgramPrinter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;

import java.util.ArrayList;

public interface EV3ProgramObject extends ProgramPrinter {

	void allocate(int offsetToInstructons);

	int copyBytesInto(byte[] buffer, int offset);

	int copyHeaderBytesInto(byte[] buffer, int offset);

	int getByteSize();

	ArrayList<EV3Variable> getGlobalVariables();

	int getHeaderByteSize();

	ArrayList<EV3Variable> getLocalVariables();

	EV3Program getParent();
	
	int getProgramObjectID();
	
	void printHeaderLines(CompilerLogger lineTarget);

	void setParent(EV3Program parent);

}
