/*
 * Lays out a whole EV3 program in memory. Global variables are sorted by precision and given
 * offsets from 0. Each thread then gets its own locals and jump positions. Finally every object is
 * given a start offset after the header and a 12-byte entry per object, and the end offset is
 * recorded as the program size. The class also works as a CompilerLogger that prints a numbered
 * listing to the PrintStream. Either setProgram must come before compile, or compileProgram does
 * both steps.
 */
package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.holders.EV3Program;
import com.alnolin.lms.ev3.compiler.holders.EV3ProgramObject;
import com.alnolin.lms.ev3.compiler.holders.EV3Thread;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Compiles a whole program. Globals are allocated once, then each thread gets its own locals and
 * jump positions.
 */
public class ProgramWriter extends CompilerHelpers
							implements CompilerLogger
{
	private PrintStream out;
	private EV3Program program;
	/**
	 * Counts the instructions logged so far. It starts at 0 and is only ever incremented, so
	 * numbering carries on across several compiles on one writer.
	 */
	private int instructionCount;	
	
	public ProgramWriter(PrintStream printer)
	{
		out = printer;
	}
	
	/**
	 * Static and working only on the thread passed in: it stores the locals' byte count in
	 * thread.localVarBytesUsed and sets positions in thread.opList.
	 */
	private static void compileThread(EV3Thread thread)
	{
		ArrayList<EV3Variable> localVariables;
		
		localVariables = collectLocalVariables(thread.opList);
		sortByPrecision(localVariables);
		// Each thread's locals start at 0, because every thread has its own local space.
		thread.localVarBytesUsed = allocateVariables(localVariables,0);
		
		assignPositions(thread.opList, 3, 0, true);	
	}
	
	/**
	 * Compiles the program source!
	 */
	public void compile()
	{		
		ArrayList<EV3Variable> globalConstants;
		int pos;
		
		// compile throws unless setProgram or compileProgram has given it a program first.
		if(program == null) // Check if the program is valid
			throw new IllegalArgumentException("Theres no program to be compiled!");
				
		// Collect global variables
		globalConstants = program.getGlobalVariables();	
		
		// Allocate variables
		sortByPrecision(globalConstants);
		// The byte count that allocateVariables returns becomes the program's global size; globals
		// start at offset 0 like each thread's locals.
		program.setGlobalVarBytesUsed(allocateVariables(globalConstants,0));
		
		// Compile all objects
		for(EV3ProgramObject object : program.getProgramObjects())
		{
			// Only EV3Thread objects are supported. Any other object stops the whole compile.
			if(!(object instanceof EV3Thread))
				throw new IllegalArgumentException("This Program object is not supported yet!");
			
			compileThread(((EV3Thread)object));
		}
		
		pos = 0;
		pos += program.getHeaderByteSize();
		// Object code starts after the header and 12 bytes per object, so a 16 byte header with
		// two objects puts the first one at 40.
		pos += program.getProgramObjects().size() * 12;
		
		for(EV3ProgramObject object : program.getProgramObjects())
		{
			// Objects are placed one after another, in list order.
			object.allocate(pos);
			// Example: with the first object at 40 and 30 bytes long, the second starts at 70. The
			// program size is then 70 plus the second object's size.
			pos += object.getByteSize();
		}
		
		// The final position equals the total program size.
		program.setProgramByteSize(pos);		
	}
	
	@Override
	public void logInstruction(byte opCode, String txt)
	{
		String num;
		
		num = instructionCount + "";
		// Pads the counter on the left to five characters, so 7 prints as four spaces and 7.
		// Counts of 100000 or more print unpadded and push the columns out.
		while(num.length() < 5)
			num = " " + num;
		
		// Each line is '# ', the padded number, '| ', the opcode through bytesToHexString, a space
		// and the text.
		out.println("# " + num + "| " + EV3CommUtils.bytesToHexString(new byte[]{opCode}) + " " + txt);
		instructionCount++;
	}
	
	@Override
	public void logComment(String comment)
	{
		// The blank space is as wide as '# ' plus the five-character number, so comment lines line
		// up under instruction lines.
		out.println("#      | " + comment);
	}
	
	public void setProgram(EV3Program program)
	{
		this.program = program;
	}
	
	/**
	 * Does setProgram and then compile; the program stays set afterwards, so a later compile()
	 * call works on the same program again.
	 */
	public void compileProgram(EV3Program source)
	{
		setProgram(source);
		compile();
	}
}
