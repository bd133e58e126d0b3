/*
 * Builds input-device operations: querying a port's type and mode, reading a value, and READY_SI
 * reads into float variables. EV3Color wraps each colour number in an INT8 constant and delegates
 * byte writing, sizing and logging to it. EV3InputDeviceSubcode writes a single raw byte.
 * EV3InputDevice pairs a device type and mode with a return count; it is not an operation element
 * itself, only a source of numbers. Convenience overloads turn ints and device entries into INT8
 * constants and delegate to the parameter-based factories.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;

public class EV3InputOperation extends EV3Operation {
	public static enum EV3Color implements EV3OperationElement {
		NO_COLOR(0),
		BLACK(1),
		BLUE(2),
		GREEN(3),
		YELLOW(4),
		RED(5),
		WHITE(6),
		BROWN(7);
		
		private int code;
		/**
		 * Built once per constant in the constructor and reused for every copy, size query and log
		 * call.
		 */
		private EV3ConstantINT8 value;
		
		private EV3Color(int code) {
			this.code = code;
			this.value = new EV3ConstantINT8(code);
		}
		
		public int getCode() {
			return code;
		}
		
		@Override
		public int copyBytesInto(byte[] target, int offset) {
			// Delegates so that the size and bytes follow the INT8 constant's encoding rather than
			// the fixed single byte that the subcode enums use.
			return this.value.copyBytesInto(target, offset);
		}

		@Override
		public int getByteSize() {
			return this.value.getByteSize();
		}
		
		@Override
		public void writeTextProgramLines(CompilerLogger logger) {
			this.value.writeTextProgramLines(logger);
		}
	}
	
	public static enum EV3InputDeviceSubcode implements EV3OperationElement {
		GET_FORMAT     (0x02),
		CAL_MINMAX     (0x03),
		CAL_DEFAULT    (0x04),
		GET_TYPEMODE   (0x05),
		GET_SYMBOL     (0x06),
		CAL_MIN        (0x07),
		CAL_MAX        (0x08),
		
		GET_RAW        (0x0B),
		
		GET_NAME       (0x15),
		GET_MODENAME   (0x16),
		SET_RAW        (0x17),
		GET_FIGURES    (0x18),
		GET_CHANGES    (0x19),
		CLR_CHANGES    (0x1A),
		READY_PCT      (0x1B),
		READY_RAW      (0x1C),
		READY_SI       (0x1D),
		GET_MINMAX     (0x1E);
		
		private byte _code;
		
		private EV3InputDeviceSubcode(int code) {
			_code = (byte)code;
		}
		
		public byte getCode() {
			return _code;
		}
		
		@Override
		public int copyBytesInto(byte[] target, int offset) {
			target[offset] = getCode();
			return 1;
		}

		@Override
		public int getByteSize() {
			return 1;
		}
		
		@Override
		public void writeTextProgramLines(CompilerLogger logger) {
			logger.logInstruction(_code, this.toString());
		}
	}
	
	/**
	 * Each entry holds a type, a mode and a count of returned values. Several entries share a type
	 * and differ only in mode; for example, type 29 covers modes 0 through 5.
	 */
	public static enum EV3InputDevice {
		NXT_TOUCH(1,0,1),
		
		NXT_LIGHT_AMBIENT(2,0,1),
		NXT_LIGHT_REFLECT(2,1,1),
		
		NXT_SND_DB(3,0,1),
		NXT_SND_DBA(3,1,1),
		
		NXT_COL_COL(4,0,1),
		NXT_COL_AMB(4,1,1),
		NXT_COL_RED(4,2,1),
		NXT_COL_GRN(4,3,1),
		NXT_COL_BLU(4,4,1),
		NXT_COL_RAW(4,5,4),
		
		TEMP_C(6,0,1),
		TEMP_F(6,1,1),
		
		L_MOTOR_DEG(7,0,1),
		L_MOTOR_ROT(7,1,1),
		L_MOTOR_SPD(7,2,1),
		
		M_MOTOR_DEG(8,0,1),
		M_MOTOR_ROT(8,1,1),
		M_MOTOR_SPD(8,2,1),
		
		EV3_COL_REFLECT(29,0,1),
		EV3_COL_AMBIENT(29,1,1),
		EV3_COL_COLOR(29,2,1),
		EV3_COL_REF_RAW(29,3,2),
		EV3_COL_RGB_RAW(29,4,3),
		EV3_COL_CAL(29,5,4),
		
		EV3_US_DIST_CM(30,0,1),
		EV3_US_DIST_IN(30,1,1),
		EV3_US_LISTEN(30,2,1),
		EV3_US_SI_CM(30,3,1),
		EV3_US_SI_IN(30,4,1),
		EV3_US_DC_CM(30,5,1),
		EV3_US_DC_IN(30,6,1),
		
		EV3_GYRO_ANG(32,0,1),
		EV3_GYRO_RATE(32,1,1),
		EV3_GYRO_FAS(32,2,1),
		EV3_GYRO_G_A(32,3,2),
		EV3_GYRO_CAL(32,4,2),
		
		EV3_IR_PROX(33,0,1),
		EV3_IR_SEEK(33,1,8),
		EV3_IR_REMOTE(33,2,4),
		EV3_IR_REM_A(33,3,1),
		EV3_IR_S_ALT(33,4,4);
		
		int _type;
		int _mode;
		private int _returnCount;
		
		private EV3InputDevice(int type, int mode, int returnCount) {
			_type = type;
			_mode = mode;
			_returnCount = returnCount;
		}
		
		public int getType() {
			return _type;
		}
		
		public int getMode() {
			return _mode;
		}
		
		public int getReturnCount() {
			return _returnCount;
		}
	
		
		/**
		 * Scans values() in declaration order and returns the first entry whose type and mode both
		 * match, or null if none does. For example, (30, 2) gives EV3_US_LISTEN and (5, 0) gives
		 * null. This is an instance method, but the result does not depend on which entry it is
		 * called on.
		 */
		public EV3InputDevice getDeviceFromTypeMode(int type, int mode) {
			for (EV3InputDevice device :  EV3InputDevice.values()) {
				if (device.getType() == type && device.getMode() == mode) {
					return device;
				}
			}
			
			return null;
		}
	}
	
	///////////
	// Ports //
	///////////
	
	public final static int PORT_1 = 0;
	public final static int PORT_2 = 1;
	public final static int PORT_3 = 2;
	public final static int PORT_4 = 3;
	
	/**
	 * The second group of ports starts at 16 rather than continuing from 3, so A through D are 16
	 * through 19.
	 */
	public final static int PORT_A = 16;
	public final static int PORT_B = 17;
	public final static int PORT_C = 18;
	public final static int PORT_D = 19;
	
	
	protected EV3InputOperation(EV3OperationElement[] elements) {
		super(elements);
	}

	public static EV3InputOperation getTypeMode(EV3ParameterINT8 layer, EV3ParameterINT8 port, EV3VariableINT8 deviceType, EV3VariableINT8 mode) {
		// Here deviceType and mode are variables, in the slots after the layer and the port, where
		// the operation's outputs go.
		return new EV3InputOperation(new EV3OperationElement[] {EV3ByteCode.opINPUT_DEVICE, EV3InputDeviceSubcode.GET_TYPEMODE, layer, port, deviceType, mode});
	}

	public static EV3InputOperation read(EV3ParameterINT8 layer, EV3ParameterINT8 port, EV3ParameterINT8 deviceType, EV3ParameterINT8 mode, EV3VariableINT8 value) {
		return new EV3InputOperation(new EV3OperationElement[] {EV3ByteCode.opINPUT_READ, layer, port, deviceType, mode, value});
	}
	
	public static EV3InputOperation read(int layer, int port, EV3InputDevice device, EV3VariableINT8 value) {
		// Turns the layer, the port and the device's type and mode into INT8 constants, filling
		// the four input slots of the parameter overload.
		return read(new EV3ConstantINT8(layer), new EV3ConstantINT8(port), new EV3ConstantINT8(device.getType()), new EV3ConstantINT8(device.getMode()), value);
	}
	
	public static EV3InputOperation readySI(int port, EV3InputDevice device, EV3VariableFLOAT[] values) {
		// Without a device, type 0 and mode -1 are sent
		int type = 0;
		int mode = -1;
		
		if (device != null) {
			type = device.getType();
			mode = device.getMode();
		}
		
		// The layer is fixed to layer0 here; the caller supplies only the port.
		return readySI(layer0, new EV3ConstantINT8(port), new EV3ConstantINT8(type), new EV3ConstantINT8(mode), values);
	}
	
	public static EV3InputOperation readySI(EV3ParameterINT8 layer, EV3ParameterINT8 port, EV3ParameterINT8 deviceType, EV3ParameterINT8 mode, EV3VariableFLOAT[] values) {
		// There are seven header slots plus one per output variable. Three variables give ten
		// elements, with the constant 3 at index 6. The count comes from values.length, not from
		// the device's getReturnCount.
		EV3OperationElement[] elements = new EV3OperationElement[7 + values.length];
		
		elements[0] = EV3ByteCode.opINPUT_DEVICE;
		elements[1] = EV3InputDeviceSubcode.READY_SI;
		elements[2] = layer;
		elements[3] = port;
		elements[4] = deviceType;
		elements[5] = mode;
		elements[6] = new EV3ConstantINT8(values.length);
		
		for (int i = 0; i < values.length; i++) {
			elements[i+7] = values[i];
		}
		
		return new EV3InputOperation(elements);
	}
}
