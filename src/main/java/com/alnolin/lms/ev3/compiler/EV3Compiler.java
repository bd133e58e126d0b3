/*
 * Static steps shared by the compilers: collect variables without duplicates, order them by
 * pecition index, give each a consecutive memory offset, then set jump label positions as byte
 * offsets. Sorting must come before allocation, because offsets follow list order.
 */
package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationListElement;
import com.alnolin.lms.ev3.compiler.holders.I_EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;

import java.util.ArrayList;

public abstract class EV3Compiler {



	/**
	 * Gives each variable its start offset and returns the bytes used; with start 0 and sizes 4
	 * and 2, the offsets are 0 and 4 and the result is 6.
	 */
	protected static int allocateVaribles(ArrayList<EV3Variable> vars, int start) {
		int allocIndex = start;
		for (EV3Variable var : vars) {
			var.allocate(allocIndex);
			allocIndex += var.getMemorySize();
		}
		return allocIndex-start;
	}

	/**
	 * Walks the operation tree with a running byte offset. Labels take the current offset and add
	 * no bytes. Jumps get their own offset and then advance it. Nested lists recurse from their
	 * start offset and then advance by their whole size. The root repeats the walk three times, so
	 * each pass sees the label positions set by the one before it.
	 */
	protected static void allocateLabels(I_EV3OperationList opList, int approvedQuality, int start, boolean root) {
		EV3JumpLabel label;
		EV3JumpOperation jump;
		int byteCounter;
		int cycles = 1;
		if(root)cycles = 3;

		for (int i = 0; i < cycles; i++) {
			byteCounter = start;
			for (EV3OperationListElement o : opList.getOperationTree()) {
				if(o instanceof EV3JumpLabel) {
					label = (EV3JumpLabel) o;
					label.setPosition(byteCounter);
				} else if(o instanceof EV3JumpOperation) {
					jump = (EV3JumpOperation) o;
					jump.updatePointer(byteCounter);
					byteCounter += o.getByteSize();
				} else if(o instanceof EV3OperationList) {
					allocateLabels((EV3OperationList) o, approvedQuality, byteCounter, false);
					byteCounter += ((EV3OperationList) o).getByteSize();
				} else {
					byteCounter += o.getByteSize();
				}
			}
		}
	}

	/**
	 * Groups the variables by pecition index 1 to 5, keeping their order inside each group; any
	 * other index stays at the end. For example, [3,1,2] becomes [1,3,2] and then [1,2,3].
	 */
	protected static void sortVariableList(ArrayList<EV3Variable> list) {
		int insertIndex = 0;
		for (int pecitionIndex = 1; pecitionIndex <= 5; pecitionIndex++) {
			for (int readIndex = 0; readIndex < list.size(); readIndex++) {
				if(list.get(readIndex).getPecitionIndex() == pecitionIndex) {
					list.add(insertIndex, list.remove(readIndex));
					insertIndex ++;
				}
			}
		}
	}



	protected static ArrayList<EV3Variable> getLocalVariables(EV3OperationList opList) {
		ArrayList<EV3Variable> list = new ArrayList<EV3Variable>();
		for (EV3Variable v : opList.getLocalVariables()) {
			// Duplicates are dropped by indexOf, which relies on equals, so the first occurrence
			// fixes the order.
			if(list.indexOf(v) == -1)list.add(v);
		}
		return list;
	}

	protected static ArrayList<EV3Variable> getGlobalVariables(EV3OperationList opList) {
		ArrayList<EV3Variable> list = new ArrayList<EV3Variable>();
		for (EV3Variable v : opList.getGlobalVariables()) {
			if(list.indexOf(v) == -1)list.add(v);
		}
		return list;
	}
}
