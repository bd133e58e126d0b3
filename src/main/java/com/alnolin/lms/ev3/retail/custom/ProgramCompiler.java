/*
 * Compiles a list of widgets into a program for the EV3 brick. The main thread shows the logo,
 * pulses the LED red, then loops: it polls the global eventVar, starts the thread whose id it
 * holds, and runs every motor widget's control operation. Each event widget's sequences become
 * extra threads whose ids are reported back to the widget. buildMemoryWriteCommand later sets
 * eventVar in the running program to trigger one of those threads. The class also acts as its own
 * CompilerLogger, printing a numbered listing. compile must run before getProgramBytes returns
 * anything.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.ProgramWriter;
import com.alnolin.lms.ev3.compiler.blocks.EV3BlockSequence;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.holders.EV3Program;
import com.alnolin.lms.ev3.compiler.holders.EV3Thread;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation.EV3ComparationType;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3TimerOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation.EV3OnBrickImage;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation.EV3UILedPatterns;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation.EV3ProgramID;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCEventWidget;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCMotorControlWidget;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCWidget;

import java.util.ArrayList;

public class ProgramCompiler implements CompilerLogger {

	private ProgramWriter programWriter;

	private EV3Program program;

	private int lineCounter;

	/**
	 * The range of event thread ids the main loop accepts. Ids start at 2, and upperBound starts
	 * at -1 until compile sets it to the last id. The main thread's comparisons hold these same
	 * objects, so upperBound can be set after the thread is built.
	 */
	private EV3ConstantINT16 lowerBound = new EV3ConstantINT16(2);
	private EV3ConstantINT16 upperBound = new EV3ConstantINT16(-1);

	/**
	 * Global byte polled by the main loop; 0 means no pending event.
	 */
	private EV3VariableINT8 eventVar = new EV3VariableINT8(true, false);

	public ProgramCompiler() {
		programWriter = new ProgramWriter(null);

		eventVar.setName("eventVariable");
		program = null;
	}

	private EV3Thread buildMainThread(ArrayList<I_RCWidget> controls) {

		EV3OperationList ops = new EV3OperationList();
		ops.add(EV3UIOperation.setToplineVisibility(false));
		EV3ConstantINT16 zero = new EV3ConstantINT16(0);
		ops.add(EV3UIOperation.fillWindow(new EV3ConstantINT8(0), zero, zero));
		ops.add(EV3UIOperation.drawBMP(new EV3ConstantINT8(true), zero, zero,
				new EV3ConstantSTRING(EV3OnBrickImage.EV3_LOGO.getFilePath())));
		ops.add(EV3UIOperation.updateScreen());
		ops.add(EV3UIOperation.writeLed(EV3UILedPatterns.RED_PULSE));
		ops.add(EV3MoveOperation.move(new EV3ConstantINT8(0), eventVar));

		EV3JumpLabel l1 = new EV3JumpLabel();
		EV3JumpLabel l2 = new EV3JumpLabel();
		EV3VariableINT16 programId = new EV3VariableINT16(false, false);
		EV3VariableINT32 timerIndex = new EV3VariableINT32(false, false);

		ops.add(l1);
		// Starts a timer at the top of each pass; the ready operation at the bottom waits on it,
		// so every pass lasts at least that long.
		ops.add(EV3TimerOperation.wait(new EV3ConstantINT32(50), timerIndex));

		// A value below lowerBound, including the idle 0, or above upperBound skips the thread
		// start. For example, with ids 2 to 4, a value of 3 starts thread 3 and a value of 7 is
		// ignored.
		ops.add(EV3JumpOperation.jumpCompare(EV3ComparationType.LT, eventVar,
				lowerBound, l2));

		ops.add(EV3JumpOperation.jumpCompare(EV3ComparationType.GT, eventVar,
				upperBound, l2));

		ops.add(EV3MoveOperation.move(eventVar, programId));
		// Clearing eventVar after copying it means each written value starts its thread once.
		ops.add(EV3MoveOperation.move(new EV3ConstantINT8(0), eventVar));

		ops.add(EV3VMOperation.startObject(programId));

		ops.add(l2);
		// Only motor control widgets add per-pass operations; event widgets run as separate
		// threads.
		for (I_RCWidget w : controls) {
			if (w instanceof I_RCMotorControlWidget) {
				ops.add(((I_RCMotorControlWidget) w).getControlOperation());
			}
		}

		ops.add(EV3TimerOperation.ready(timerIndex));

		ops.add(EV3JumpOperation.jump(l1));

		return new EV3Thread(ops);
	}

	private static void log(String message) {
		Log.d("RC_COMPILE", message);
	}

	@Override
	public void logInstruction(byte instruction, String cmd) {
		String lineToPrint = "" + lineCounter;
		while (lineToPrint.length() < 5) {
			lineToPrint = " " + lineToPrint;
		}

		String instrCode = EV3CommUtils
				.bytesToHexString(new byte[] { instruction });

		log("# " + lineToPrint + "| " + instrCode + " " + cmd);
		++lineCounter;
	}

	@Override
	public void logComment(String msg) {
		String lineToPrint = "     ";

		log("# " + lineToPrint + "| " + msg);

	}

	/**
	 * Thread ids begin at 2, because the counter starts at 1 and is incremented before each use.
	 * For example, widgets with two sequences and one sequence get {2,3} and {4}, and upperBound
	 * becomes 4. With no event widgets upperBound becomes 1, below lowerBound, so the main loop
	 * never starts a thread.
	 */
	public void compile(ArrayList<I_RCWidget> controls) {
		log("Compiler started!");

		ArrayList<I_RCEventWidget> allEvents = new ArrayList<I_RCEventWidget>();

		for (I_RCWidget w : controls) {
			if (w instanceof I_RCEventWidget) {
				allEvents.add((I_RCEventWidget) w);
			}
		}

		log("Located " + allEvents.size() + " event widgets...");

		program = new EV3Program();

		log("Generating Main thread!");
		program.addProgramObject(buildMainThread(controls));

		log("Building event threads");
		int eventIdCounter = 1;
		for (I_RCEventWidget w : allEvents) {
			EV3BlockSequence[] seqs = w.getEventPrograms();
			int[] writtenIds = new int[seqs.length];

			for (int i = 0; i < seqs.length; i++) {
				eventIdCounter++;

				log("\t" + w.getClass().getSimpleName() + " Thread " + i
						+ " gets id " + eventIdCounter);

				program.addProgramObject(new EV3Thread(new EV3OperationList(
						seqs[i])));
				writtenIds[i] = eventIdCounter;
			}

			// Ids follow the order in which threads are added after the main thread; these are the
			// values eventVar must hold to start them.
			w.setEventCodes(writtenIds);
		}

		log("eventIdHighLimit is set to: " + eventIdCounter);
		upperBound.setValue(eventIdCounter);

		programWriter.compileProgram(program);

		// Reset so the listing printed next is numbered from 0.
		lineCounter = 0;

		program.printProgramLines(this);
	}

	/**
	 * Null until compile has run.
	 */
	public byte[] getProgramBytes() {
		if (program == null)
			return null;

		return program.getBytes();
	}

	/**
	 * Builds a direct command that puts event into a temporary byte and writes it to eventVar's
	 * allocation and size in the user-slot program, where the main loop picks it up on its next
	 * pass.
	 */
	public byte[] buildMemoryWriteCommand(int sequenceNumber, int event) {
		EV3OperationList op = new EV3OperationList();
		EV3VariableINT8 tempEventId = new EV3VariableINT8(false, false);

		op.add(EV3MoveOperation.move(new EV3ConstantINT8(event), tempEventId));
		op.add(EV3VMOperation.memoryWrite(EV3ProgramID.USER_SLOT,
				new EV3ConstantINT16(0),
				new EV3ConstantINT32(eventVar.getAllocation()),
				new EV3ConstantINT32(eventVar.getMemorySize()), tempEventId));

		return op.toEV3DirectCommand(sequenceNumber, false).getBytes();
	}
}
