package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;

/**
 * Arithmetic operations. Each factory emits the opcode followed by the operands in the order a, b,
 * result. The width-specific opcode is chosen by the method, so the parameter types must match
 * that width.
 */
public class EV3MathOperation extends EV3Operation {

	protected EV3MathOperation(EV3OperationElement[] elements) {
		super(elements);
	}

	/**
	 * Uses opMATH with an ABS subcode byte, unlike the other factories, which each have their own
	 * opcode, so this instruction is one byte longer.
	 */
	public static EV3Operation abs(EV3ParameterFLOAT a, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMATH,
				EV3MathOperation$EV3MathSubcode.ABS,
				a, result
		});
	}
	
	public static EV3Operation add16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADD16,
				a, b, result
		});
	}
	
	public static EV3Operation add32(EV3ParameterINT32 a, EV3ParameterINT32 b, EV3VariableINT32 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADD32,
				a, b, result
		});
	}
	
	public static EV3Operation add8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADD8,
				a, b, result
		});
	}
	
	public static EV3Operation addFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opADDF,
				a, b, result
		});
	}
	
	/**
	 * There are no div32 or MOD factories here. Other subcodes such as MOD are only reachable by
	 * building an opMATH operation with the subcode directly.
	 */
	public static EV3Operation div16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opDIV16,
				a, b, result
		});
	}
	
	public static EV3Operation div8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opDIV8,
				a, b, result
		});
	}
	
	public static EV3Operation divFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opDIVF,
				a, b, result
		});
	}
	
	/**
	 * The result is the same width as the operands, so an overflowing product does not widen to a
	 * larger type.
	 */
	public static EV3Operation mul16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMUL16,
				a, b, result
		});
	}
	
	public static EV3Operation mul32(EV3ParameterINT32 a, EV3ParameterINT32 b, EV3VariableINT32 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMUL32,
				a, b, result
		});
	}
	
	public static EV3Operation mul8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMUL8,
				a, b, result
		});
	}
	
	public static EV3Operation mulFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opMULF,
				a, b, result
		});
	}
	
	public static EV3Operation sub16(EV3ParameterINT16 a, EV3ParameterINT16 b, EV3VariableINT16 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUB16,
				a, b, result
		});
	}
	
	public static EV3Operation sub32(EV3ParameterINT32 a, EV3ParameterINT32 b, EV3VariableINT32 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUB32,
				a, b, result
		});
	}
	
	public static EV3Operation sub8(EV3ParameterINT8 a, EV3ParameterINT8 b, EV3VariableINT8 result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUB8,
				a, b, result
		});
	}
	
	public static EV3Operation subFLOAT(EV3ParameterFLOAT a, EV3ParameterFLOAT b, EV3VariableFLOAT result){
		return new EV3MathOperation(new EV3OperationElement[]{
				EV3ByteCode.opSUBF,
				a, b, result
		});
	}
	
}
