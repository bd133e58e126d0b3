/*
 * Turns an EV3OperationList into the pieces of an EV3 direct command. setSource stores the list;
 * compile then collects and deduplicates the list's global and local variables, sorts each set by
 * precision index, gives them addresses from 0, checks the total sizes, and assigns byte positions
 * to jump labels and jumps. createCommand packages the list's bytes with the two sizes, so compile
 * must have succeeded first. Log text goes to standard output, and only when a non-null listener
 * was passed in.
 */
package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.EV3DirectCommand;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

import java.util.ArrayList;

public class DirectCommandCompiler extends CompilerHelpers
									implements CompilerLogger
{
	private ArrayList<EV3Variable> globalVariables;
	private ArrayList<EV3Variable> localVariables;
	private EV3OperationList operationList;
	private int instructionCount;
	private CompilerListener listener;
	private int globalSize;
	private int localSize;
	
	public DirectCommandCompiler(CompilerListener passedListener)
	{		
		listener = passedListener;	
		// -1 means "not compiled yet"; createCommand refuses to build a command while either size
		// is still negative.
		globalSize = -1;
		localSize = -1;
	}
	
	private void log(String message)
	{
		// The listener acts only as an on/off switch here; messages are printed with System.out,
		// not sent to the listener.
		if(listener != null)
			System.out.println(message);
	}

	
	public EV3DirectCommand createCommand(int sequenceNumber, boolean reply)
	{	
		if(globalSize < 0 || localSize < 0)
			throw new IllegalArgumentException("Program not compiled properly!!");		
		
		return new EV3DirectCommand(sequenceNumber, localSize, globalSize, operationList.getBytes(),reply);
	}
	
	
	/**
	 * Compiles the source operation list!
	 */
	public void compile()
	{		
		if(this.operationList == null) // Check if the operation list is valid
			throw new IllegalArgumentException("The source was null!");
		
		final long startTime = System.currentTimeMillis();
		
		// Collect local and global variables
		globalVariables = collectGlobalVariables(operationList);
		localVariables = collectLocalVariables(operationList);
				
		sortByPrecision(globalVariables);
		sortByPrecision(localVariables);

		// Allocate not to many bytes to global and local
		globalSize = allocateVariables(globalVariables, 0);
		localSize = allocateVariables(localVariables, 0);
		// Limits are 0x3FF = 1023 bytes of global memory and 0x3F = 63 bytes of local memory. Both
		// checks run after allocation, so the variables already hold addresses when one of these
		// exceptions is thrown.
		if(globalSize > 0x3FF)
			throw new IllegalArgumentException("To large global memory allocation for direct commands!");
		if(localSize > 0x3F)
			throw new IllegalArgumentException("To large local memory allocation for direct commands!");
		
		
		// With reduction passes enabled, the operation tree is walked three times. A label placed
		// after a jump has no position yet when that jump is first visited; on the next pass it
		// holds the position set on the previous pass.
		assignPositions(operationList, 2, 0,true);
		
		log("###########################################################################");
		log("# Compilation completed in " + (System.currentTimeMillis() - startTime) + "!");
		log("# " + globalVariables.size() + " Global variables (" + globalSize + " bytes)");
		log("# " + localVariables.size() + " Local variables (" + localSize + " bytes)");
		log("###########################################################################");
	}
	
	@Override
	public void logInstruction(byte opCode, String txt)
	{
		// Left-pads the running count to five characters, e.g. 7 becomes "    7". The count is
		// never reset, so numbering continues across compiles.
		String num = instructionCount + "";
		while(num.length() < 5)
			num = " " + num;
		
		log("# " + num + "| " + EV3CommUtils.bytesToHexString(new byte[]{opCode}) + " " + txt);
		instructionCount++;
	}
	
	@Override
	public void logComment(String comment)
	{
		// "#      | " has the same width as the "# nnnnn| " prefix from logInstruction, so
		// comments line up under the instruction text.
		log("#      | " + comment);
	}
	
	public void setSource(EV3OperationList source)
	{
		operationList = source;
	}
	
	public void compileSource(EV3OperationList source)
	{
		// If compile throws, the new source stays set on the compiler.
		setSource(source);
		compile();
	}
}
