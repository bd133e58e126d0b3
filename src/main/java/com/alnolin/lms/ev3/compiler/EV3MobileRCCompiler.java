package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT16;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.holders.EV3Program;
import com.alnolin.lms.ev3.compiler.holders.EV3Thread;
import com.alnolin.lms.ev3.compiler.operations.EV3ComOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Builds a program with a main thread that starts the other threads on request, received through a
 * mailbox.
 */
public class EV3MobileRCCompiler {
	private EV3Program program;
	private EV3ProgramCompiler prgCompiler;
	
	public EV3MobileRCCompiler(PrintStream logStream) {
		prgCompiler = new EV3ProgramCompiler(logStream);
	}

	public void compileProgram(EV3OperationList init, ArrayList<EV3OperationList> tasks) {
		program = new EV3Program();
		// The new list is built and then dropped.
		new ArrayList<Object>();
		//Add the main thread
		program.addProgramObject(generateMainThread(init, tasks.size()));
		
		//Add the other custom threads
		for (EV3OperationList opList : tasks) {
			program.addProgramObject(new EV3Thread(opList));
		}
		prgCompiler.compileProgram(program);
	}
	
	
	public EV3Program getProgram() {
		return program;
	}
	
	public void printProgram() {
		prgCompiler.printProgram();
	}
	
	public void printSymbolTable() {
		prgCompiler.printSymbolTable();
	}
	
	/**
	 * The main thread runs init, opens mailbox 0 named "task", then loops: wait, read a 16-bit
	 * value, print it, and start the object with that number.
	 */
	private EV3Thread generateMainThread(EV3OperationList init, int threadCount) {
		//We start building the program that will listen to the mailbox
		//and start object according to the Phone bundle
		EV3Thread thread = new EV3Thread(new EV3OperationList());
		// Mailbox 0 is the id used by every mailbox operation below.
		EV3ConstantINT8 mailboxID = new EV3ConstantINT8(0);
		EV3VariableINT16 mailValue = new EV3VariableINT16(false, false);
		EV3VariableINT16 tempValue = new EV3VariableINT16(false, false);
		EV3JumpLabel loopStart = new EV3JumpLabel();
		EV3JumpLabel prgEnd = new EV3JumpLabel();
		
		//Start with init code
		if(init != null) {
			thread.opList.add(init);
		}
		//Open the Mailbox
		thread.opList.add(EV3ComOperation.mailboxOpen(mailboxID, new EV3ConstantSTRING("task"), EV3ComOperation.EV3CommDataFormat.DATA_16, new EV3ConstantINT16(1)));
		//Add the loop start indicator
		thread.opList.add(loopStart);
		//Wait for the mail box to be filled
		thread.opList.add(EV3ComOperation.mailboxReady(mailboxID));
		//Read the first value to the mailbox. With timeout of 10ms
		thread.opList.add(EV3ComOperation.mailboxRead(mailboxID, new EV3ConstantINT16(10), new EV3VariableINT16[]{mailValue}));
		//DEBUG DEBUG ->
		//Write string to the screen
		thread.opList.add(EV3UIOperation.writeString(new EV3ConstantSTRING("\r\nrun task:")));
		//Write the read to the screen
		thread.opList.add(EV3UIOperation.writeINT16(mailValue));
		//Flush the screen (output changes that has occured)
		thread.opList.add(EV3UIOperation.writeFlush());
		
		//<- DEBUG DEBUG
		
		//If the read value is less than or equal to 1
		thread.opList.add(EV3MoveOperation.move(new EV3ConstantINT16(1), tempValue));
		// A value of 1 or less ends the loop, so object 1, the main thread, is never started
		// again.
		thread.opList.add(EV3JumpOperation.jumpCompare(EV3CompareOperation.EV3ComparationType.LTE, mailValue, tempValue, prgEnd));
		//If the read value is greater than the task count + 1
		thread.opList.add(EV3MoveOperation.move(new EV3ConstantINT16(threadCount + 1), tempValue));
		// Values above threadCount + 1 also end the loop; with 3 tasks, only values 2 to 4 start
		// an object.
		thread.opList.add(EV3JumpOperation.jumpCompare(EV3CompareOperation.EV3ComparationType.GT, mailValue, tempValue, prgEnd));
		//Start the thread refered to by the read value
		thread.opList.add(EV3VMOperation.startObject(mailValue));
		//Jump to the start of the loop
		thread.opList.add(EV3JumpOperation.jump(loopStart));
		//End Label
		thread.opList.add(prgEnd);
		return thread;
	}
}
