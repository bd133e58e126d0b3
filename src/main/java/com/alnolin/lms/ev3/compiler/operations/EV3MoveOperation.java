/*
 * Builds EV3 operations that either fill a byte array or copy a value from one parameter to
 * another, choosing the opcode from the source and destination value types. Each factory lays its
 * elements out in encoding order, opcode first, and wraps them in an operation whose elements are
 * later serialised one after another.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Parameter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;

public class EV3MoveOperation extends EV3Operation {
	protected EV3MoveOperation(EV3OperationElement[] arguments) {
		super(arguments);
	}

	/**
	 * Lays out the opcode, the length variable, the pointer, then each data constant in order.
	 * With three data bytes the element array has six slots, and the data fills indexes 3 to 5. An
	 * empty data array yields only the three header elements.
	 */
	public static EV3Operation initBytes(EV3VariableINT8 length, EV3ParameterINT32 pointer, EV3ConstantINT8[] data) {
		EV3OperationElement[] byteCode = new EV3OperationElement[3 + data.length];
		byteCode[0] = EV3ByteCode.opINIT_BYTES;
		byteCode[1] = length;
		byteCode[2] = pointer;
		for (int i = 0; i < data.length; i++) {
			byteCode[i + 3] = data[i];
		}
		return new EV3MoveOperation(byteCode);
	}
	
	/**
	 * Picks the opcode from the pair of value types. Equal types use the same-size move, and
	 * differing types use the matching widening or narrowing variant; for example INT16 into FLOAT
	 * gives opMOVE16_F. Any pair not listed, such as a type outside INT8, INT16, INT32 and FLOAT,
	 * falls through and returns null, so callers must check the result.
	 */
	public static EV3Operation move(EV3Parameter value, EV3Variable result) {
		if (value.getValueType() == result.getValueType()) {
			switch (value.getValueType()) {
				// Element order is opcode, source, destination, and the result is a plain
				// EV3Operation rather than an EV3MoveOperation.
				case INT8: 		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE8_8, value, result});
				case INT16: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE16_16, value, result});
				case INT32: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE32_32, value, result});
				case FLOAT: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVEF_F, value, result});
			}
		} else {
			switch (value.getValueType()) {
				case INT8: {
					switch (result.getValueType()) {
						case INT16: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE8_16, value, result});
						case INT32: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE8_32, value, result});
						case FLOAT: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE8_F, value, result});
					}
					// Reached only when the destination type has no case here; control then leaves
					// the outer switch and the method returns null.
					break;
				}
				case INT16: {
					switch (result.getValueType()) {
						case INT8: 		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE16_8, value, result});
						case INT32: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE16_32, value, result});
						case FLOAT: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE16_F, value, result});
					}
					break;
				}
				case INT32: {
					switch (result.getValueType()) {
						case INT8: 		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE32_8, value, result});
						case INT16: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE32_16, value, result});
						case FLOAT: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVE32_F, value, result});
					}
					break;
				}
				case FLOAT: {
					switch (result.getValueType()) {
						case INT8: 		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVEF_8, value, result});
						case INT16: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVEF_16, value, result});
						case INT32: 	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opMOVEF_32, value, result});
					}
					break;
				}
			}
		}
		return null;
	}
	
}
