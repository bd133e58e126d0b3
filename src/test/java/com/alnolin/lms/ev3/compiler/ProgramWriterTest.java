/*
 * Checks the compiler's byte output in three cases: ProgramWriter compiling a two-thread program
 * into a full image, a five-operation list turned into a direct command, and the byte codes of
 * single blocks and compares. Expected bytes are written as hex strings and turned into arrays by
 * bytes(), and code() strips a direct command's header so that only operation bytes are compared.
 */
package com.alnolin.lms.ev3.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alnolin.lms.ev3.compiler.blocks.MotorBlock;
import com.alnolin.lms.ev3.compiler.blocks.SensorBlock;
import com.alnolin.lms.ev3.compiler.blocks.onbrick.EV3OnBrickWaitTouchBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableSTRING;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.holders.EV3Program;
import com.alnolin.lms.ev3.compiler.holders.EV3Thread;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation.EV3ComparationType;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3TimerOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;

import org.junit.Test;

import java.util.Arrays;

public class ProgramWriterTest {

	@Test
	public void compilesAnRbfProgram() {
		// event is counted in the globals and timer in the first thread's locals, matching the one
		// global byte and four local bytes in the expected header.
		EV3VariableINT8 event = new EV3VariableINT8(true, false);
		EV3VariableINT32 timer = new EV3VariableINT32(false, false);
		EV3JumpLabel loop = new EV3JumpLabel();
		EV3JumpLabel idle = new EV3JumpLabel();
		EV3OperationList main = new EV3OperationList();
		// The loop jumps to idle when event equals 0 and otherwise resets event to 0, then waits
		// on timer and jumps back to loop, so both jumps resolve through labels.
		main.add(loop);
		main.add(EV3JumpOperation.jumpCompare(EV3ComparationType.EQ, event, new EV3ConstantINT8(0), idle));
		main.add(EV3MoveOperation.move(new EV3ConstantINT8(0), event));
		main.add(idle);
		main.add(EV3TimerOperation.wait(new EV3ConstantINT32(50), timer));
		main.add(EV3TimerOperation.ready(timer));
		main.add(EV3JumpOperation.jump(loop));
		EV3Program program = new EV3Program();
		program.addProgramObject(new EV3Thread(main));
		// The second thread has an empty list but still gets its own header entry and code, as the
		// expected object count of 2 shows.
		program.addProgramObject(new EV3Thread(new EV3OperationList()));

		new ProgramWriter(null).compileProgram(program);

		assertArrayEquals(bytes(
				"4C 45 47 4F", "40 00 00 00", "65 00", "02 00", "01 00 00 00", // LEGO, size 64, v1.01, 2 objects, 1 global byte
				"28 00 00 00", "00 00 00 00", "04 00 00 00", // thread 1 at 40, 4 local bytes
				"3F 00 00 00", "00 00 00 00", "00 00 00 00", // thread 2 at 63
				"6C 60 00 82 03 00", // JR_EQ8 global[0], 0, +3: over the move to the timer wait
				"30 00 60", "85 83 32 00 00 00 40", "86 40",
				"40 82 EA FF", // JR -22: back to 40
				"0A", "0A"), program.getBytes());
	}

	@Test
	public void compilesADirectCommand() {
		EV3OperationList versions = new EV3OperationList();
		versions.add(EV3UIOperation.hardwareVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.firmwareVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.firmwareBuild(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.osVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.osBuild(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));

		// The length field leaves out its own two bytes: 7 header bytes plus 22 operation bytes
		// make 29, and 29 minus 2 gives 27. The five string variables share the 55 global bytes,
		// 11 each, which is why the comm tests read reply slots at multiples of 11.
		assertArrayEquals(bytes("1B 00", "07 00", "00", "37 00", // length 27, seq 7, reply, 55 globals
				"81 09 0A 60", "81 0A 0A 6B", "81 0B 0A 76", "81 03 0A E1 21", "81 0C 0A E1 2C"),
				versions.toEV3DirectCommand(7, true).getBytes());
	}

	@Test
	public void blocksAndComparesUseTheirOperands() {
		// READY_SI layer 0, port
		assertEquals(2, code(new EV3OnBrickWaitTouchBlock(2, EV3OnBrickWaitTouchBlock.MODE_PRESSED))[3]);
		assertEquals(3, code(SensorBlock.waitTouch(new EV3ConstantINT8(3)))[3]);
		// OUTPUT_POWER layer 0, port B, 50; OUTPUT_START layer 0, port B
		assertArrayEquals(bytes("A4 00 02 81 32", "A6 00 02"), code(MotorBlock.startPower(new EV3ConstantINT8(2),
				new EV3ConstantINT8(50), new EV3ConstantINT8(0))));
		// operands of two types: the conversion move comes before the compare
		byte[] compare = code(EV3CompareOperation.compare(EV3ComparationType.LT, new EV3VariableINT8(false, false),
				new EV3VariableINT16(false, false), new EV3VariableINT8(false, false)));
		// Masking keeps the upper four bits, so any opcode from 0x30 to 0x3F passes and the test
		// does not fix which conversion move is used; the length of 7 covers the move and the
		// compare together.
		assertEquals(0x30, compare[0] & 0xF0);
		assertEquals(7, compare.length);
	}

	/** Byte codes of a list compiled as a direct command. */
	private static byte[] code(EV3OperationList list) {
		// The header is 7 bytes (length 2, sequence 2, type 1, globals 2, as in
		// compilesADirectCommand), so copying from index 7 leaves only the operation bytes.
		byte[] command = list.toEV3DirectCommand(0, false).getBytes();
		return Arrays.copyOfRange(command, 7, command.length);
	}

	private static byte[] bytes(String... hex) {
		// Arguments are joined with spaces and split again, so one argument may hold several
		// bytes; parseInt gives 0 to 255 and the cast wraps, so FF becomes -1.
		String[] parts = String.join(" ", hex).split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return b;
	}
}
