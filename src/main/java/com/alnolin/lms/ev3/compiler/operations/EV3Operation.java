/*
 * Holds one encoded EV3 instruction as an ordered array of elements, the opcode followed by its
 * operands, and treats them as a unit. Sizing sums the elements, serialising writes them back to
 * back, and text output logs each one in turn. Variable elements can be pulled out as separate
 * global and local sets. The nested layer enum supplies the single-byte layer operand, with layer0
 * as the shared default.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationListElement;
import com.alnolin.lms.ev3.comm.EV3CommUtils;

import java.util.ArrayList;

public class EV3Operation implements EV3OperationListElement {
	/**
	 * Stored as given, not copied; the array order is the byte order on output.
	 */
	private EV3OperationElement[] _elements;
	
	public final static EV3ConstantINT8 layer0 = new EV3ConstantINT8(EV3Layer.LAYER0.getCode());
	
	protected EV3Operation(EV3OperationElement[] arguments) {
		_elements = arguments;
	}
	
	/**
	 * Skips constants and opcodes, and a null element array yields an empty list.
	 */
	private ArrayList<EV3Variable> getVarList(boolean isGlobal) {
		ArrayList<EV3Variable> result = new ArrayList<EV3Variable>(); 
		if (_elements != null) {
			for (EV3OperationElement element : _elements) {
				if (element instanceof EV3Variable) {
					if (((EV3Variable)element).isGlobal() == isGlobal) {
						result.add((EV3Variable)element);
					}
				}
			}
		}
		return result;
	}

	@Override
	public int copyBytesInto(byte[] destination, int offset) {
		int workingOffset = offset;
		
		for (EV3OperationElement element : _elements) {
			workingOffset += element.copyBytesInto(destination, workingOffset);
		}
		return workingOffset - offset;
	}

	@Override
	public int getByteSize() {
		int result = 0;
		for (EV3OperationElement element : _elements) {
			result += element.getByteSize();
		}
		return result;
	}
	
	public static enum EV3Layer implements EV3OperationElement {
		 LAYER0(0),
		 LAYER1(1),
		 LAYER2(2),
		 LAYER3(3);
		 
		private byte _code;
		EV3Layer(int code) {
			_code = (byte)code;
		}
		
		@Override
		public int copyBytesInto(byte[] destination, int offset) {
			destination[offset] = _code;
			return 1;
		}
		@Override
		public int getByteSize() {
			return 1;
		}

		public byte getCode() {
			return _code;
		}

		@Override
		public void writeTextProgramLines(CompilerLogger logger) {
			logger.logInstruction(_code, this.toString());
		}

	}
	
	@Override
	public ArrayList<EV3Variable> getGlobalVariables() {
		ArrayList<EV3Variable> result = getVarList(true);
		return result;
	}

	@Override
	public ArrayList<EV3Variable> getLocalVariables() {
		ArrayList<EV3Variable> result = getVarList(false);
		return result;
	}

	public static void printBytes(byte[] content) {
		System.out.println("Package: " + EV3CommUtils.bytesToHexString(content));
	}
	
	public static void printOperation(EV3Operation operation) {
		// The buffer is sized from getByteSize so the copy fills it exactly.
		byte[] content = new byte[operation.getByteSize()];
		operation.copyBytesInto(content, 0);
		printBytes(content);
	}

	@Override
	public void printProgramLines(CompilerLogger logger) {
		for (EV3OperationElement element : _elements) {
			element.writeTextProgramLines(logger);
		}
	}
}
