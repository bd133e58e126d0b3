/*
 * Builds EV3 motor output instructions and names the ports they address. Ports form a four-bit
 * mask, A=1, B=2, C=4, D=8, and the selector enum has a constant for every non-empty combination,
 * so combining ports is a bitwise OR followed by a lookup. Each instruction has a raw factory that
 * takes every operand as a parameter in encoding order after the opcode. It also has convenience
 * overloads that fix the layer to layer0, turn a port selector into an INT8 constant, and wrap
 * plain ints and booleans as constants.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;

public class EV3OutputOperation extends EV3Operation {
	protected EV3OutputOperation(EV3OperationElement[] arguments) {
		super(arguments);
	}

	/**
	 * Fifteen constants cover every mask from 1 to 15, and each one writes itself as a single
	 * byte.
	 */
	public enum EV3OutputSelect implements EV3OperationElement {
		OUT_A(1),
		OUT_B(2),
		/**
		 * Combined constants read the codes of earlier constants during enum initialisation, so
		 * each must be declared after the ones it ORs. Otherwise the referenced constant is still
		 * null and class initialisation fails.
		 */
		OUT_AB(EV3OutputSelect.OUT_A.getCode() | EV3OutputSelect.OUT_B.getCode()),
		OUT_C(4),
		OUT_AC(EV3OutputSelect.OUT_A.getCode() | EV3OutputSelect.OUT_C.getCode()),
		OUT_BC(EV3OutputSelect.OUT_B.getCode() | EV3OutputSelect.OUT_C.getCode()),
		OUT_ABC(EV3OutputSelect.OUT_A.getCode() | EV3OutputSelect.OUT_B.getCode() | EV3OutputSelect.OUT_C.getCode()),
		OUT_D(8),
		OUT_AD(EV3OutputSelect.OUT_A.getCode() | EV3OutputSelect.OUT_D.getCode()),
		OUT_BD(EV3OutputSelect.OUT_B.getCode() | EV3OutputSelect.OUT_D.getCode()),
		OUT_ABD(EV3OutputSelect.OUT_A.getCode() | EV3OutputSelect.OUT_B.getCode() | EV3OutputSelect.OUT_D.getCode()),
		OUT_CD(EV3OutputSelect.OUT_C.getCode() | EV3OutputSelect.OUT_D.getCode()),
		OUT_ACD(EV3OutputSelect.OUT_A.getCode() | EV3OutputSelect.OUT_C.getCode() | EV3OutputSelect.OUT_D.getCode()),
		OUT_BCD(EV3OutputSelect.OUT_B.getCode() | EV3OutputSelect.OUT_C.getCode() | EV3OutputSelect.OUT_D.getCode()),
		OUT_ABCD(EV3OutputSelect.OUT_A.getCode() | EV3OutputSelect.OUT_B.getCode() | EV3OutputSelect.OUT_C.getCode() | EV3OutputSelect.OUT_D.getCode());
		
		private byte _code;
		EV3OutputSelect(int code) {
			_code = (byte)code;
		}
		
		/**
		 * Searches linearly for an exact code match. Any value from 1 to 15 finds its constant,
		 * while 0 or anything above 15 returns null.
		 */
		public static EV3OutputSelect bitField(int code) {
			EV3OutputSelect result = null;
			for (EV3OutputSelect value : EV3OutputSelect.values()) {
				if (value.getCode() == code) {
					result = value;
					break;
				}
			}
			return result;
		}

		public static EV3OutputSelect multible(EV3OutputSelect output1, EV3OutputSelect output2) {
			return multible(new EV3OutputSelect[] {output1, output2});
		}
		
		public static EV3OutputSelect multible(EV3OutputSelect output1, EV3OutputSelect output2, EV3OutputSelect output3) {
			return multible(new EV3OutputSelect[] {output1, output2, output3});
		}

		public static EV3OutputSelect multible(EV3OutputSelect output1, EV3OutputSelect output2, EV3OutputSelect output3, EV3OutputSelect output4) {
			return multible(new EV3OutputSelect[] {output1, output2, output3, output4});
		}

		/**
		 * ORs all the codes and then looks up the mask; OUT_A and OUT_C give 1|4=5, which is
		 * OUT_AC. Repeats collapse, so OUT_B twice gives OUT_B. A null or empty array returns
		 * null, and a null entry throws NullPointerException at getCode.
		 */
		private static EV3OutputSelect multible(EV3OutputSelect[] selectField) {
			EV3OutputSelect result = null;
			if ((selectField != null) && (selectField.length > 0)) {
				byte multiCode = selectField[0].getCode();
				for (int i = 1; i < selectField.length; i++) {
					multiCode |= selectField[i].getCode();
				}
				for (EV3OutputSelect value : EV3OutputSelect.values()) {
					if (value.getCode() == multiCode) {
						result = value;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * Maps a zero-based port index from 0 to 3 onto A to D. Any other index, including a
		 * negative one, falls back to OUT_A.
		 */
		public static EV3OutputSelect single(int port) {
			EV3OutputSelect result;
			switch (port) {
			case 0:
				result = OUT_A;
				break;
			case 1:
				result = OUT_B;
				break;
			case 2:
				result = OUT_C;
				break;
			case 3:
				result = OUT_D;
				break;
			default:
				result = OUT_A;
				break;						
			}
			return result;
		}
		
		/**
		 * Both indexes go through single, so 1 and 2 give 2|4=6, which is OUT_BC, while two equal
		 * indexes give just that one port.
		 */
		public static EV3OutputSelect twoMotors(int Motor1Port, int Motor2Port) {
			 return multible(single(Motor1Port), single(Motor2Port));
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

		/**
		 * Wraps the mask as an INT8 constant so it can stand as the port operand of an
		 * instruction.
		 */
		public EV3ParameterINT8 getEV3Parameter() {
			return new EV3ConstantINT8(_code);
		}

		@Override
		public void writeTextProgramLines(CompilerLogger logger) {
			logger.logInstruction(_code, this.toString());
		}
		
	}

	/**
	 * Operand order after the opcode is layer, port mask, power.
	 */
	public static EV3Operation power(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 POWER) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_POWER, LAYER, NO_, POWER});
	}
	public static EV3Operation power(EV3OutputSelect NO_, int POWER) {
		// The int power is wrapped as an INT8 constant with no range check here.
		return power(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(POWER));
	}
	public static EV3Operation power(EV3OutputSelect NO_, EV3VariableINT8 POWER) {
		return power(layer0, NO_.getEV3Parameter(), POWER);
	}
	
	public static EV3Operation ready(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_READY, LAYER, NO_});
	}
	public static EV3Operation ready(EV3OutputSelect NO_) {
		return ready(layer0, NO_.getEV3Parameter());
	}

	public static EV3Operation reset(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_CLR_COUNT, LAYER, NO_});
	}
	public static EV3Operation reset(EV3OutputSelect NO_) {
		return reset(layer0, NO_.getEV3Parameter());
	}

	public static EV3Operation speed(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 SPEED) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_SPEED, LAYER, NO_, SPEED});
	}
	public static EV3Operation speed(EV3OutputSelect NO_, int SPEED) {
		// Wraps the int and delegates to the parameter overload, which supplies layer0 and the
		// port constant.
		return speed(NO_, new EV3ConstantINT8(SPEED));
	}
	public static EV3Operation speed(EV3OutputSelect NO_, EV3ParameterINT8 SPEED) {
		return speed(layer0, NO_.getEV3Parameter(), SPEED);
	}

	public static EV3Operation start(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_START, LAYER, NO_});
	}
	public static EV3Operation start(EV3OutputSelect NO_) {
		return start(layer0, NO_.getEV3Parameter());
	}

	public static EV3Operation stop(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 BRAKE) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_STOP, LAYER, NO_, BRAKE});
	}
	public static EV3Operation stop(EV3OutputSelect NO_, boolean BRAKE) {
		// The boolean goes straight to the EV3ConstantINT8 constructor, whereas the time and step
		// overloads convert it to 1 or 0 first.
		return stop(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(BRAKE));
	}

	public static EV3Operation timePower(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 SPEED, EV3ParameterINT32 RAMPUP_TIME, EV3ParameterINT32 RUN_TIME, EV3ParameterINT32 RAMPDOWN_TIME, EV3ParameterINT8 STOP) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_TIME_POWER, LAYER, NO_, SPEED, RAMPUP_TIME, RUN_TIME, RAMPDOWN_TIME, STOP});
	}
	public static EV3Operation timePower(EV3OutputSelect NO_, int SPEED, int TIME, boolean BREAK) {
		// Ramp-up and ramp-down are both constant 0, so the whole TIME value is the run operand.
		// The brake flag becomes 1 or 0 as the STOP operand.
		return timePower(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(SPEED), new EV3ConstantINT32(0), new EV3ConstantINT32(TIME), new EV3ConstantINT32(0), new EV3ConstantINT8(BREAK ? 1 : 0));									
	}

	public static EV3Operation timeSpeed(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 SPEED, EV3ParameterINT32 RAMPUP_TIME, EV3ParameterINT32 RUN_TIME, EV3ParameterINT32 RAMPDOWN_TIME, EV3ParameterINT8 STOP) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_TIME_SPEED, LAYER, NO_, SPEED, RAMPUP_TIME, RUN_TIME, RAMPDOWN_TIME, STOP});
	}
	public static EV3Operation timeSpeed(EV3OutputSelect NO_, int SPEED, int TIME, boolean BREAK) {
		return timeSpeed(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(SPEED), new EV3ConstantINT32(0), new EV3ConstantINT32(TIME), new EV3ConstantINT32(0), new EV3ConstantINT8(BREAK ? 1 : 0));									
	}

	/**
	 * Mirrors the time form in operand layout, with the three INT32 operands named as steps.
	 */
	public static EV3Operation stepPower(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 SPEED, EV3ParameterINT32 RAMPUP_STEPS, EV3ParameterINT32 RUN_STEPS, EV3ParameterINT32 RAMPDOWN_STEPS, EV3ParameterINT8 STOP) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_STEP_POWER, LAYER, NO_, SPEED, RAMPUP_STEPS, RUN_STEPS, RAMPDOWN_STEPS, STOP});
	}
	public static EV3Operation stepSpeed(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 SPEED, EV3ParameterINT32 RAMPUP_STEPS, EV3ParameterINT32 RUN_STEPS, EV3ParameterINT32 RAMPDOWN_STEPS, EV3ParameterINT8 STOP) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_STEP_SPEED, LAYER, NO_, SPEED, RAMPUP_STEPS, RUN_STEPS, RAMPDOWN_STEPS, STOP});
	}
	public static EV3Operation stepSpeed(EV3OutputSelect NO_, int SPEED, int RUN_STEPS, boolean BREAK) {
		return stepSpeed(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(SPEED), new EV3ConstantINT32(0), new EV3ConstantINT32(RUN_STEPS), new EV3ConstantINT32(0), new EV3ConstantINT8(BREAK ? 1 : 0));									
	}
	public static EV3Operation stepSpeed(EV3OutputSelect NO_, int SPEED, EV3ParameterINT32 RUN_STEPS, boolean BREAK) {
		// Same as the int overload, but RUN_STEPS may be any INT32 parameter rather than only a
		// wrapped constant.
		return stepSpeed(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(SPEED), new EV3ConstantINT32(0), RUN_STEPS, new EV3ConstantINT32(0), new EV3ConstantINT8(BREAK ? 1 : 0));									
	}

	public static EV3Operation stepSync(EV3ParameterINT8 LAYER, EV3ParameterINT8 NO_, EV3ParameterINT8 SPEED, EV3ParameterINT16 TURN_RATIO, EV3ParameterINT32 STEP, EV3ParameterINT8 STOP) {
		// Operand order is layer, ports, speed, INT16 turn ratio, INT32 step count, stop flag;
		// unlike the single-motor forms there are no ramp operands.
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_STEP_SYNC, LAYER, NO_, SPEED, TURN_RATIO, STEP, STOP});
	}
	public static EV3Operation stepSync(EV3OutputSelect NO_, int SPEED, int TURN_RATIO, int STEP, boolean BREAK) {
		return stepSync(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(SPEED), new EV3ConstantINT16(TURN_RATIO), new EV3ConstantINT32(STEP), new EV3ConstantINT8(BREAK ? 1 : 0));									
	}

	public static EV3Operation stepSync(EV3OutputSelect NO_, EV3ParameterINT8 SPEED, EV3ParameterINT16 TURN_RATIO, int STEP, boolean BREAK) {
		// Speed and turn ratio may be any parameters here, while the step count and the brake flag
		// are still wrapped as constants.
		return stepSync(layer0, NO_.getEV3Parameter(), SPEED, TURN_RATIO, new EV3ConstantINT32(STEP), new EV3ConstantINT8(BREAK ? 1 : 0));									
	}

	public static EV3Operation timeSync(EV3ParameterINT8 LAYER,	EV3ParameterINT8 NO_,	EV3ParameterINT8 SPEED,	EV3ParameterINT16 TURN_RATIO,	EV3ParameterINT32 TIME,	EV3ParameterINT8 STOP) {
		return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opOUTPUT_TIME_SYNC, LAYER, NO_, SPEED, TURN_RATIO, TIME, STOP});
	}
	public static EV3Operation timeSync(EV3OutputSelect NO_,int SPEED, int TURN_RATIO, int TIME, boolean BREAK) {
		// Like stop, this passes the boolean straight to the constant constructor rather than
		// converting it to 1 or 0.
		return timeSync(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(SPEED), new EV3ConstantINT16(TURN_RATIO), new EV3ConstantINT32(TIME), new EV3ConstantINT8(BREAK));									
	}

	public static EV3Operation timeSync(EV3OutputSelect NO_,int SPEED, int TURN_RATIO, EV3ParameterINT32 TIME, boolean BREAK) {
		// Same as the overload above, but TIME may be any INT32 parameter instead of a wrapped
		// int.
		return timeSync(layer0, NO_.getEV3Parameter(), new EV3ConstantINT8(SPEED), new EV3ConstantINT16(TURN_RATIO), TIME, new EV3ConstantINT8(BREAK));									
	}

}
