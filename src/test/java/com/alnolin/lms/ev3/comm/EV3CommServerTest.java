package com.alnolin.lms.ev3.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableSTRING;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Ev3Brick;

public class EV3CommServerTest {

	@Test(timeout = 10000)
	public void listsDownloadsStartsStopsAndReadsVersions() throws Exception {
		Ev3Brick brick = new Ev3Brick();
		// Thirty files with names sound0.rsf to sound29.rsf plus the program give 31 listing lines
		// of 53 or 54 bytes each, 1664 bytes in all. That is more than the 1012 bytes the brick
		// sends in its first listing reply, so the listing needs further replies.
		for (int i = 0; i < 30; i++) {
			brick.putFile("/prjs/Tracker/sound" + i + ".rsf", new byte[i + 1]);
		}
		EV3CommServer server = EV3CommServer.getInstance();
		server.startEV3Server(brick.connection());

		// No stored path starts with /prjs/Empty/, so the brick answers with an error status and
		// listFiles returns null rather than an empty list.
		assertNull(server.listFiles("/prjs/Empty/"));
		byte[] program = new byte[2500];
		// The byte values wrap every 256, so a chunk copied to the wrong place would fail the
		// array compare.
		for (int i = 0; i < program.length; i++) {
			program[i] = (byte) i;
		}
		server.downloadFile(program, "/prjs/Tracker/Tracker.rbf");
		assertArrayEquals(program, brick.getFiles().get("/prjs/Tracker/Tracker.rbf"));
		// a download the brick refuses ends with an error, and the link goes on working
		try {
			// MEMORY + 1 is above the brick's limit, so BEGIN_DOWNLOAD is answered with a size
			// error and no file is stored.
			server.downloadFile(new byte[Ev3Brick.MEMORY + 1], "/prjs/Tracker/Big.rbf");
			fail();
		} catch (IOException expected) {
		}

		ArrayList<EV3CommServer.EV3FileListElement> entries = server.listFiles("/prjs/Tracker/");
		assertEquals(31, entries.size());
		// The brick's TreeMap sorts paths by char code, and upper-case T comes before lower-case
		// s, so Tracker.rbf is the first line. Its size is listed as hex 000009C4 and its MD5 in
		// upper-case hex.
		assertEquals("Tracker.rbf", entries.get(0).getName());
		assertEquals(2500, entries.get(0).getSize());
		assertEquals(Ev3Brick.md5(program), entries.get(0).getMD5Checksum());

		server.startProgram("/prjs/Tracker/Tracker.rbf", true);
		assertEquals("/prjs/Tracker/Tracker.rbf", brick.getRunningProgram());
		// The brick tracks only slot 1: PROGRAM_START records the loaded name and PROGRAM_STOP
		// clears it.
		server.stopProgram(true);
		assertNull(brick.getRunningProgram());

		// the reply is in before getResponse is called
		EV3OperationList versions = new EV3OperationList();
		versions.add(EV3UIOperation.hardwareVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.firmwareVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.firmwareBuild(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.osVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.osBuild(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		final CountDownLatch received = new CountDownLatch(1);
		// The callback fires on any received message, and the latch lets the test wait up to five
		// seconds for it.
		server.addReceiverCallback(new EV3CommServer.ReceiveCallback() {
			@Override
			public void messageReceived(EV3CommMessage msg) {
				received.countDown();
			}
		});
		int sequence = server.getSeqNr();
		server.sendMessage(versions.toEV3DirectCommand(sequence, true));
		received.await(5, TimeUnit.SECONDS);
		EV3CommMessage reply = server.getResponse(sequence);
		for (int i = 0; i < 5; i++) {
			// Each version sits in an 11-byte slot. The brick writes at most nine characters
			// (length operand 10 minus one) followed by a zero byte, so the text is cut at the
			// first zero.
			String slot = new String(reply.getPayload(i * 11, 11));
			assertEquals(brick.getVersions()[i], slot.substring(0, slot.indexOf(0)));
		}
		server.disconnect();
	}

	@Test(expected = IllegalArgumentException.class)
	public void aFieldTooSmallForItsValueIsRefused() {
		// The value 256 needs two bytes, so the narrower field given here must be refused.
		EV3CommUtils.insLittleEndian(new byte[2], 0, 1, 256);
	}
}
