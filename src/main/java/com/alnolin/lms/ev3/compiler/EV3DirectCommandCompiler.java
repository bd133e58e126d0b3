/*
 * Compiles one operation list into an EV3 direct command. Global and local variables are each
 * collected, sorted and allocated from offset 0, checked against the direct-command limits, and
 * then the labels are positioned. getDirectCommand packs the list's bytes together with both
 * memory sizes. The class also acts as the writer for its own numbered hex listing.
 */
package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.EV3DirectCommand;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

import java.util.ArrayList;

public class EV3DirectCommandCompiler extends EV3Compiler implements EV3TextProgramWriter {
	private EV3OperationList opList;
	private ArrayList<EV3Variable> globalVars;
	private ArrayList<EV3Variable> localVars;
	private EV3CompilerLogStream logStream;
	/**
	 * Largest global and local memory, in bytes, that compileProgram accepts.
	 */
	private static final int maxGlobal = 1023;
	private static final int maxLocal = 63;
	/**
	 * Width that listing line numbers are padded to.
	 */
	private static final int maxLineChars = 5;

	private int lineCounter; //used to print the program-> lines
	private int globalMemUsed; 
	private int localMemUsed;

	public EV3DirectCommandCompiler(EV3CompilerLogStream logStream) {
		this.logStream = logStream;
		// A value of -1 marks "not compiled"; getDirectCommand refuses while either size is
		// negative.
		globalMemUsed = -1;
		localMemUsed = -1;
	}

	public void setSource(EV3OperationList opList) {
		this.opList = opList;
	}

	public void compileProgram(EV3OperationList opList) {
		setSource(opList);
		compileProgram();
	}

	public void compileProgram() {

		if(opList  == null)throw new IllegalArgumentException("The source was null!");


		long timestamp = System.currentTimeMillis();

		//Different types gets different allocation!
		globalVars = getGlobalVariables(opList);
		localVars = getLocalVariables(opList);
		sortVariableList(globalVars);
		sortVariableList(localVars);
		// Both scopes start at offset 0, because globals and locals are separate memory areas.
		globalMemUsed = allocateVaribles(globalVars, 0);
		localMemUsed = allocateVaribles(localVars, 0);
		if(globalMemUsed > maxGlobal) throw new IllegalArgumentException("To large global memory allocation for direct commands!");
		if(localMemUsed > maxLocal) throw new IllegalArgumentException("To large local memory allocation for direct commands!");

		//Now make sure labels are pointing at the right locations
		int minLabelQuality = 2;
		// The root flag makes allocateLabels run its three passes over the whole list.
		allocateLabels(opList, minLabelQuality, 0, true);

		logLn("###########################################################################");
		// The elapsed time is in milliseconds.
		logLn("# Compilation completed in " + (System.currentTimeMillis()-timestamp) + "!");
		logLn("# " + globalVars.size() + " Global variables (" + globalMemUsed + " bytes)");
		logLn("# " + localVars.size() + " Local variables (" + localMemUsed + " bytes)");
		logLn("###########################################################################");
	}



	public void printProgram() {
		logLn("##########################################################################");
		logLn("# Program Start ##########################################################");
		logLn("#-------------------------------------------------------------------------");
		// Reset so each listing numbers its byte lines from 0.
		lineCounter = 0;
		opList.printProgramLines(this);
		logLn("#-------------------------------------------------------------------------");
		logLn("# Program End ############################################################");
		logLn("##########################################################################");
	}

	public EV3DirectCommand getDirectCommand(int seqNr, boolean reply) {
		if(globalMemUsed < 0 || localMemUsed < 0 )throw new IllegalArgumentException("Program not compiled properly!!");
		return new EV3DirectCommand(seqNr, localMemUsed, globalMemUsed, opList.getBytes(), reply);
	}

	public EV3DirectCommand getDirectCommand(int seqNr) {
		// A reply is asked for only when global memory is used; with 0 global bytes, no reply is
		// requested.
		if(globalMemUsed > 0)return getDirectCommand(seqNr, true); //Return var present -> reply
		else return getDirectCommand(seqNr, false); //No return var -> No reply
	}


	@Override
	public void printProgramLine(byte value, String description) {
		String line = "" + lineCounter;
		while(line.length() < maxLineChars ) line = " " + line;
		logLn("# " + line + "| " + EV3CommUtils.bytesToHexString(new byte[]{value}) + " " + description);
		lineCounter++;
	}

	@Override
	public void printCommentLine(String comment) {
		// The blank number column keeps comment lines aligned with the byte lines.
		logLn("#      | " + comment);
	}


	private void logLn(String s) {
		// With a null log stream, all output is dropped.
		if(logStream != null)logStream.println(s);
	}
}
