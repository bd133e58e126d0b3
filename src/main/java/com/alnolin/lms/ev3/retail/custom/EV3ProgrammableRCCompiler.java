/*
 * Turns a list of remote-control widgets into an EV3 program, and builds the direct commands that
 * trigger its events. compile creates one main thread plus one thread per event program of every
 * event widget, and gives each widget the numeric ids of its threads. It then compiles the program
 * and logs the instruction listing through the EV3TextProgramWriter callbacks. At run time the
 * main thread loops on a fixed period, starts the thread whose id it finds in eventVar, and runs
 * each motor widget's control operation. getEventDirectCommand writes such an id into eventVar on
 * the brick.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.compiler.EV3ProgramCompiler;
import com.alnolin.lms.ev3.compiler.EV3TextProgramWriter;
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
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3TimerOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCEventWidget;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCMotorControlWidget;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCWidget;

import java.util.ArrayList;

public class EV3ProgrammableRCCompiler implements EV3TextProgramWriter {

    /**
     * The main loop's period, passed to the timer wait at the top of each pass.
     */
    private static final int PERIOD_TIME = 50;

    private EV3ProgramCompiler compiler = new EV3ProgramCompiler(null);

    /**
     * Valid event ids run from this low limit of 2 up to eventIdHighLimit; the high limit starts
     * at -1 and compile sets it once the thread count is known.
     */
    private EV3ConstantINT16 eventIdLowLimit = new EV3ConstantINT16(2);
    private EV3ConstantINT16 eventIdHighLimit = new EV3ConstantINT16(-1);
    /**
     * Shared slot between phone and brick: direct commands write an event id here, and the main
     * loop clears it once it starts that thread.
     */
    private EV3VariableINT8 eventVar = new EV3VariableINT8(true, false);

    private static final boolean DEBUG = false;

    private EV3Program program;

    public EV3ProgrammableRCCompiler() {
        eventVar.setName("eventVariable");
        program = null;
    }

    public void compile(ArrayList<I_RCWidget> widgets) {
        d("Compiler started!");

        ArrayList<I_RCEventWidget> eventWidgets = new ArrayList<I_RCEventWidget>();
        for (I_RCWidget w : widgets) {
            if (w instanceof I_RCEventWidget) {
                eventWidgets.add((I_RCEventWidget) w);
            }
        }
        d("Located " + eventWidgets.size() + " event widgets...");

        program = new EV3Program();

        d("Generating Main thread!");
        program.addProgramObject(generateMainThread(widgets));

        d("Building event threads");
        // The counter starts at 1 and is raised before each use, so ids begin at 2, after the main
        // thread added first; for example, widgets with two and one event programs get ids 2, 3
        // and 4, and the high limit becomes 4.
        int eventCounter = 1;
        for (I_RCEventWidget w : eventWidgets) {
            EV3BlockSequence[] events = w.getEventPrograms();
            int[] eventIds = new int[events.length];
            for (int i = 0; i < events.length; i++) {
                eventCounter++;
                d("\t" + w.getClass().getSimpleName() + " Thread " + i + " gets id " + eventCounter);
                program.addProgramObject(
                        new EV3Thread(new EV3OperationList(events[i])));
                eventIds[i] = eventCounter;
            }
            // The widget keeps these ids, in the same order as its event programs, and passes them
            // to getEventDirectCommand later.
            w.setEventCodes(eventIds);
        }

        d("eventIdHighLimit is set to: " + eventCounter);
        // This must come before compileProgram, since the main thread's comparison already uses
        // this constant object. With no event widgets it stays 1, so no id passes both checks and
        // no thread is ever started.
        eventIdHighLimit.setValue(eventCounter);

        compiler.compileProgram(program);
        // Reset so that each listing numbers its lines from 0.
        lineCounter = 0;
        program.printProgramLines(this);
    }

    public byte[] getProgramBytes() {
        // Stays null until compile has run.
        return program == null ? null : program.getBytes();
    }

    public byte[] getEventDirectCommand(int seqNr, int event) {
        EV3OperationList opList = new EV3OperationList();
        EV3VariableINT8 temp8 = new EV3VariableINT8(false, false);
        // memoryWrite copies from temp8, so the event value is moved into it first.
        opList.add(EV3MoveOperation.move(new EV3ConstantINT8(event), temp8));
        // Overwrites eventVar in the user-slot program, found by its allocation and memory size; a
        // newer event replaces one the main loop has not yet taken.
        opList.add(EV3VMOperation.memoryWrite(
                EV3VMOperation.EV3ProgramID.USER_SLOT,
                new EV3ConstantINT16(0),
                new EV3ConstantINT32(eventVar.getAllocation()),
                new EV3ConstantINT32(eventVar.getMemorySize()),
                temp8
        ));
        return opList.toEV3DirectCommand(seqNr, false).getBytes();
    }

    private EV3Thread generateMainThread(ArrayList<I_RCWidget> widgets) {
        EV3OperationList opList = new EV3OperationList();

        // Base Screen set up
        opList.add(EV3UIOperation.setToplineVisibility(false));
        EV3ConstantINT16 zero = new EV3ConstantINT16(0);
        opList.add(EV3UIOperation.fillWindow(new EV3ConstantINT8(0), zero, zero));
        opList.add(EV3UIOperation.drawBMP(new EV3ConstantINT8(true), zero, zero,
                new EV3ConstantSTRING(EV3UIOperation.EV3OnBrickImage.EV3_LOGO.getFilePath())));
        opList.add(EV3UIOperation.updateScreen());
        opList.add(EV3UIOperation.writeLed(EV3UIOperation.EV3UILedPatterns.RED_PULSE));

        // Initialize variables/constants
        opList.add(EV3MoveOperation.move(new EV3ConstantINT8(0), eventVar));

        // Exclusive jump labels
        EV3JumpLabel lblLoopStart = new EV3JumpLabel();
        EV3JumpLabel lblIfEnd = new EV3JumpLabel();

        // Temporary variables
        EV3VariableINT16 tempINT16 = new EV3VariableINT16(false, false);
        EV3VariableINT32 timer = new EV3VariableINT32(false, false);

        // Main loop
        opList.add(lblLoopStart);

        // Starts the period timer, which TimerOperation.ready waits on at the loop end, so each
        // pass lasts at least PERIOD_TIME however little work it does.
        opList.add(EV3TimerOperation.wait(new EV3ConstantINT32(PERIOD_TIME), timer));

        // if event exists
        opList.add(EV3JumpOperation.jumpCompare(EV3CompareOperation.EV3ComparationType.LT, eventVar, eventIdLowLimit, lblIfEnd));
        opList.add(EV3JumpOperation.jumpCompare(EV3CompareOperation.EV3ComparationType.GT, eventVar, eventIdHighLimit, lblIfEnd));

        // Start event thread
        opList.add(EV3MoveOperation.move(eventVar, tempINT16));
        // eventVar is cleared before the thread starts so the same event is not started again on
        // the next pass; its id is kept in tempINT16.
        opList.add(EV3MoveOperation.move(new EV3ConstantINT8(0), eventVar));

        opList.add(EV3VMOperation.startObject(tempINT16));
        opList.add(lblIfEnd);

        // Motor Updates
        for (I_RCWidget widget : widgets) {
            // A widget can be both an event and a motor widget; its control operation runs on
            // every pass, after any event start.
            if (widget instanceof I_RCMotorControlWidget) {
                opList.add(((I_RCMotorControlWidget) widget).getControlOperation());
            }
        }

        // Loop end: wait for the period timer, then jump back
        opList.add(EV3TimerOperation.ready(timer));
        opList.add(EV3JumpOperation.jump(lblLoopStart));

        return new EV3Thread(opList);
    }

    private static void d(String message) {
        Log.d("RC_COMPILE", message);
    }

    private int lineCounter;

    private static final int maxLineChars = 5;

    @Override
    public void printProgramLine(byte instruction, String description) {
        String line = "" + lineCounter;
        while (line.length() < maxLineChars) {
            line = " " + line;
        }
        d("# " + line + "| " + EV3CommUtils.bytesToHexString(new byte[]{instruction}) + " " + description);
        lineCounter++;
    }

    @Override
    public void printCommentLine(String comment) {
        d("#      | " + comment);
    }
}
