package com.alnolin.lms.ev3.protocol;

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

public class Ev3ClientTest {

	@Test(timeout = 10000)
	public void listsDownloadsStartsStopsAndReadsVersions() throws Exception {
		Ev3Brick brick = new Ev3Brick();
		for (int i = 0; i < 30; i++) {
			// Thirty files plus the program make a listing of 1664 bytes, more than the 1012 the
			// first listing reply carries.
			brick.putFile("/prjs/Tracker/sound" + i + ".rsf", new byte[i + 1]);
		}
		Ev3Client client = Ev3Client.getInstance();
		client.connect(brick.connection());

		// The brick finds no path under /prjs/Empty/ and answers with an error status, which
		// listFiles turns into null.
		assertNull(client.listFiles("/prjs/Empty/"));
		byte[] program = new byte[2500];
		for (int i = 0; i < program.length; i++) {
			program[i] = (byte) i;
		}
		client.downloadFile(program, "/prjs/Tracker/Tracker.rbf");
		assertArrayEquals(program, brick.getFiles().get("/prjs/Tracker/Tracker.rbf"));
		// a download the brick refuses ends with an error, and the link goes on working
		try {
			// The brick answers BEGIN_DOWNLOAD with a size error for MEMORY + 1 bytes, stores
			// nothing, and keeps serving the same link.
			client.downloadFile(new byte[Ev3Brick.MEMORY + 1], "/prjs/Tracker/Big.rbf");
			fail();
		} catch (IOException expected) {
		}

		// the listing is longer than one reply, so it is read on
		ArrayList<FileEntry> entries = client.listFiles("/prjs/Tracker/");
		assertEquals(31, entries.size());
		FileEntry rbf = entries.get(0);
		// Paths sort by char code with upper-case T before lower-case s, so the program is the
		// first entry. Its size, 2500, is sent as hex 000009C4.
		assertEquals("Tracker.rbf", rbf.getName());
		assertEquals(2500, rbf.getSize());
		// Here getModified holds the upper-case MD5 that the brick lists.
		assertEquals(Ev3Brick.md5(program), rbf.getModified());

		client.startProgram("/prjs/Tracker/Tracker.rbf", true);
		assertEquals("/prjs/Tracker/Tracker.rbf", brick.getRunningProgram());
		// PROGRAM_STOP on slot 1 clears the name that PROGRAM_START recorded.
		client.stopProgram(true);
		assertNull(brick.getRunningProgram());

		// read as DeviceInfo does; the reply is in before awaitReply is called
		EV3OperationList versions = new EV3OperationList();
		versions.add(EV3UIOperation.hardwareVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.firmwareVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.firmwareBuild(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.osVersion(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		versions.add(EV3UIOperation.osBuild(new EV3ConstantINT8(10), new EV3VariableSTRING(true, false, 10)));
		final CountDownLatch received = new CountDownLatch(1);
		client.addHandler(new MessageHandler() {
			@Override
			public void messageReceived(Ev3Message message) {
				received.countDown();
			}
		});
		int sequence = client.nextSequence();
		// The brick copies bytes 2 and 3 of the frame into its reply, so the sequence from
		// nextSequence comes back and lets awaitReply match the reply.
		client.send(versions.toEV3DirectCommand(sequence, true).getBytes());
		received.await(5, TimeUnit.SECONDS);
		Ev3Message reply = client.awaitReply(sequence);
		for (int i = 0; i < 5; i++) {
			// Each version fills an 11-byte slot with at most nine characters and a zero byte, so
			// the text is cut at the first zero.
			String slot = new String(reply.getPayload(i * 11, 11));
			assertEquals(brick.getVersions()[i], slot.substring(0, slot.indexOf(0)));
		}
		client.disconnect();
	}

	@Test(timeout = 10000, expected = IOException.class)
	public void aReplyWaitEndsWhenTheLinkFails() throws Exception {
		Ev3Brick brick = new Ev3Brick();
		// The brick answers the first frame with its iPhone/iPad greeting, which ends the link.
		brick.setIosMode(true);
		Ev3Client client = Ev3Client.getInstance();
		client.connect(brick.connection());
		// The brick reads one byte, writes its greeting and stops serving, so no listing reply
		// ever arrives.
		client.listFiles("/prjs/");
	}
}
