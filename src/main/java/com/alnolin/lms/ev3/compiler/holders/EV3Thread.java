/*
 * Wraps an operation list as a thread program object whose code is the list followed by an
 * object-end operation. Its 12-byte header holds, little-endian, the instruction offset, a zeroed
 * owner ID and trigger count, and the local-variable byte count. offsetToInstructons and
 * localVarBytesUsed start at -1 and must be set, through allocate and the public field, before
 * serializing. Its ID comes from its position in the parent program, so setParent must run first.
 */
package com.alnolin.lms.ev3.compiler.holders;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.operations.EV3Operation;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation;

import java.util.ArrayList;

public class EV3Thread implements EV3ProgramObject {

	public EV3OperationList opList;

	/**
	 * Public and -1 until set from outside; header bytes 8 to 11 take it as it stands.
	 */
	public int localVarBytesUsed;
	public int offsetToInstructons;
	/**
	 * Created once per thread and placed after the list both in the bytes and in the printed
	 * lines, so the reported size matches the output.
	 */
	private EV3Operation objectEnd;
	private EV3Program parent;
	private String name;

	public EV3Thread(EV3OperationList opList) {

		this.opList = opList;

		localVarBytesUsed = -1;
		offsetToInstructons = -1;
		objectEnd = EV3VMOperation.objectEnd();
		this.parent = null;
		this.name = null;
	}

	@Override
	public void allocate(int offsetToInstructons) {
		this.offsetToInstructons = offsetToInstructons;
	}

	@Override
	public int copyBytesInto(byte[] buffer, int offset) {

		int currentOffset = offset;
		// Code is the operation list's bytes followed by the object-end operation's bytes;
		// getByteSize adds the same two sizes.
		int n = opList.copyBytesInto(buffer, currentOffset);
		currentOffset += n;

		n = objectEnd.copyBytesInto(buffer, currentOffset);
		currentOffset += n;

		return currentOffset - offset;
	}

	@Override
	public int copyHeaderBytesInto(byte[] buffer, int offset) {

		// Example: an offset of 300 (0x12C) is written as 0x2C, 0x01, 0x00, 0x00.
		buffer[offset + 0] = (byte) (offsetToInstructons & 0xFF);
		buffer[offset + 1] = (byte) ((offsetToInstructons >> 8) & 0xFF);
		buffer[offset + 2] = (byte) ((offsetToInstructons >> 16) & 0xFF);
		buffer[offset + 3] = (byte) ((offsetToInstructons >> 24) & 0xFF);

		//OwnerObjectID and TriggerCount, both zero for a thread
		buffer[offset + 4] = 0;
		buffer[offset + 5] = 0;
		buffer[offset + 6] = 0;
		buffer[offset + 7] = 0;

		buffer[offset + 8] = (byte) (localVarBytesUsed & 0xFF);
		buffer[offset + 9] = (byte) ((localVarBytesUsed >> 8) & 0xFF);
		buffer[offset + 10] = (byte) ((localVarBytesUsed >> 16) & 0xFF);
		buffer[offset + 11] = (byte) ((localVarBytesUsed >> 24) & 0xFF);
		return getHeaderByteSize();
	}

	@Override
	public int getByteSize() {
		return (opList.getByteSize() + objectEnd.getByteSize());
	}

	@Override
	public ArrayList<EV3Variable> getGlobalVariables() {
		return this.opList.getGlobalVariables();
	}

	@Override
	public int getHeaderByteSize() {
		return 12;
	}

	@Override
	public ArrayList<EV3Variable> getLocalVariables() {
		return this.opList.getLocalVariables();
	}

	public String getName() {
		return name;
	}

	@Override
	public EV3Program getParent() {
		return this.parent;
	}
	
	@Override
	public int getProgramObjectID() {
		// Throws a NullPointerException when no parent is set; a thread that is not in its
		// parent's list gets 0.
		return getParent().getObjectIndex(this);
	}

	@Override
	public void printHeaderLines(CompilerLogger logger) {
		// Serializes the header into a scratch buffer and logs each byte, labelling the first byte
		// of each field.
		byte[] headerBytes = new byte[getHeaderByteSize()];
		copyHeaderBytesInto(headerBytes, 0);

		String comment;
		for (int i = 0; i < headerBytes.length; ++i) {
			if (i == 0) {
				comment = " //Thread header for thread at (" + offsetToInstructons + ")";
			} else if (i == 4) {
				comment = " //OwnerObjectID - Thread";
			} else if (i == 6) {
				comment = " //TriggerCount";
			} else if (i == 8) {
				comment = " //Using " + localVarBytesUsed + " bytes for local vars";
			} else {
				comment = "";
			}
			logger.logInstruction(headerBytes[i], comment);
		}
	}

	@Override
	public void printProgramLines(CompilerLogger logger) {
		// Same order as copyBytesInto: the list's lines, then the object-end line.
		logger.logComment(" //Thread:");
		this.opList.printProgramLines(logger);
		this.objectEnd.printProgramLines(logger);
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setParent(EV3Program parent) {
		this.parent = parent;
	}

}
