package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.holders.EV3Program;
import com.alnolin.lms.ev3.compiler.holders.EV3ProgramObject;
import com.alnolin.lms.ev3.compiler.holders.EV3Thread;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Handles compilation of EV3 bytecodes. The source is in the form of an <code>EV3Program</code>. 
 * Variables can be defined in two scopes, <i>global</i> for variable access from anywhere inside the program and 
 * <i>local</i> only within a single thread.
 * 
 * Different variable type is dealt with and allocated different addresses on the brick.
 *  
 */
public class EV3ProgramCompiler extends EV3Compiler implements EV3TextProgramWriter {
	private EV3Program program;
	private PrintStream logStream;
	private int lineCounter; //used to print the program-> lines
	
	private static final int maxLineChars = 5;

	public EV3ProgramCompiler(PrintStream logStream) {
		this.logStream = logStream;
	}

	public void setProgram(EV3Program program) {
		this.program = program;
	}
	
	public EV3Program getProgram() {
		return program;
	}

	public void compileProgram(EV3Program program) {
		setProgram(program);
		compileProgram();
	}

	/**
	 * Order matters: globals first, then each thread's locals and labels, then object offsets,
	 * which depend on the byte sizes found by the earlier steps.
	 */
	public void compileProgram() {

		if(program  == null)throw new IllegalArgumentException("Theres no program to be compiled!");


		ArrayList<EV3Variable> globalVars = program.getGlobalVariables();
		sortVariableList(globalVars);
		program.setGlobalVarBytesUsed(allocateVaribles(globalVars, 0));

		//Allocate each threads local variables (and validate)
		for (EV3ProgramObject o : program.getProgramObjects()) {
			if(o instanceof EV3Thread) {
				compileThread((EV3Thread) o);
			} else {
				// Only threads are accepted; any other object stops compilation.
				throw new IllegalArgumentException("This Program object is not supported yet!");
			}
		}
		
		//Allocate the program objects (each object header takes 12 bytes)
		int prgByteCounter = 0;
		prgByteCounter += program.getHeaderByteSize();
		// Objects start after the program header and one 12-byte header per object; with a 16-byte
		// header and 2 objects the first starts at 40.
		prgByteCounter += program.getProgramObjects().size() * 12;
		for (EV3ProgramObject o : program.getProgramObjects()) {
			o.allocate(prgByteCounter);
			prgByteCounter += o.getByteSize();
		}
		program.setProgramByteSize(prgByteCounter);
	}
	
	private static void compileThread(EV3Thread t) {
		//Allocate the local variables
		ArrayList<EV3Variable> vars = getLocalVariables(t.opList);
		sortVariableList(vars);
		// Each thread's locals start at 0, since local memory is kept separately per thread.
		t.localVarBytesUsed = allocateVaribles(vars, 0);

		//Now make sure labels are pointing at the right locations
		allocateLabels(t.opList, 3, 0, true);
	}


	public void printProgram() {
		logStream.println("##########################################################################");
		logStream.println("# EV3Program #############################################################");
		logStream.println("#-------------------------------------------------------------------------");
		lineCounter = 0;
		program.printProgramLines(this);
		logStream.println("#-------------------------------------------------------------------------");
		logStream.println("# Program End ############################################################");
		logStream.println("##########################################################################");
	}
	
	public void printSymbolTable() {
		// Writes to standard output, not the log stream, and lists only globals.
		System.out.println("= Symbol table ================================");
		for (EV3Variable v : program.getGlobalVariables()) {
			System.out.println("\tGlobal\t" + v.getValueType() + "\t" + v.getAllocation() + "\t" + v.getMemorySize() + "bytes\t" + v.getName());
		}
	}

	@Override
	public void printProgramLine(byte value, String description) {
		String line = "" + lineCounter;
		while(line.length() < maxLineChars ) line = " " + line;
		logStream.println("# " + line + "| " + EV3CommUtils.bytesToHexString(new byte[]{value}) + " " + description);
		lineCounter++;
	}

	@Override
	public void printCommentLine(String comment) {
		logStream.println("#      | " + comment);
	}
}
