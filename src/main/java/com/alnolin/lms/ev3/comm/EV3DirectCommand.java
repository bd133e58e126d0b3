package com.alnolin.lms.ev3.comm;

/**
 * Handles creation of direct commands to an EV3 brick.<br>
 * Direct command structure:<br>
 * <ul>
 * <li>DCHeader [7bytes] (DC = direct command)
 * <li>DC Byte codes
 * </ul>
 * <p>
 * DCHeader:<br>
 * <ol start="0">
 * <li>Message size [INT16 LittleEndian], total of 2 bytes.
 *     Size is the full command length without the msg size bytes.
 * <li>Message counter [INT16 LittleEndian]
 * <li>DC type [INT8] (0x00 -> reply, 0x80 -> no reply)
 * <li>Variable allocation [2 bytes]:
 * <ul>
 * <li>global bytes [10 bits] (max 1023): the first byte plus the lowest 2 bits of the second byte
 * <li>local bytes [6 bits] (max 63): the upper 6 bits of the second byte
 * </ul>
 * </ol>
 */
public class EV3DirectCommand extends EV3CommMessage {

	/** Direct command header size */
	protected static final int DCHEADER_SIZE = 7;
	/** Index in header for variable allocation byte 1 */
	protected static final int INDEX_VAR_ALLOC_BYTE1 = 5;
	/** Index in header for variable allocation byte 2 */
	protected static final int INDEX_VAR_ALLOC_BYTE2 = 6;
	/** Maximum number of global var bytes allocation allowed (with the 10 bit field) */
	public static final int MAX_GLOBAL_BYTES = 0x03FF;
	/** Maximum number of local var bytes allocation allowed */
	public static final int MAX_LOCAL_BYTES = 0x003F;

	// Parameter encoding
	/** Short variable: local */
	private static final byte VARIABLE_LOCAL             	= 0x00;
	/**
	 * Constants and short variables share the same zero type bits, so this alias and
	 * VARIABLE_LOCAL both encode as 0x00.
	 */
	private static final byte PARAM_TYPE_CONSTANT= VARIABLE_LOCAL;
	/** Short variable: global */
	private static final byte VARIABLE_GLOBAL           	= 0x20;
	/** Long variable: value */
	private static final byte VARIABLE_LONG_VALUE			= 0x00;
	/**
	 * The short format flag and the long "value" subtype are both 0x00, so this alias adds no bits
	 * when ORed.
	 */
	private static final byte PARAM_FORMAT_SHORT	= VARIABLE_LONG_VALUE;
	/** Long variable: handle */
	private static final byte VARIABLE_LONG_HANDLE      	= 0x10;
	/** Variable parameter type */
	private static final byte PARAM_TYPE_VARIABLE        	= 0x40;
	private static final byte PARAM_SHORT_VALUE_MASK		= 0x1F;
	private static final int SHORT_VALUE_MAX = 0x1F;
	/**
	 * This is -32 as a signed int, so short values accepted are -32 to 31.
	 */
	private static final int SHORT_VALUE_MIN = 0xFFFFFFE0;
	/** Long parameter format */
	private static final byte PARAM_FORMAT_LONG          	= (byte) 0x80;
	private static final byte HEADER_SHORT_CONSTANT   	= PARAM_TYPE_CONSTANT | PARAM_FORMAT_SHORT;
	private static final byte HEADER_SHORT_VARIABLE   	= PARAM_TYPE_VARIABLE | PARAM_FORMAT_SHORT;
	private static final byte HEADER_LONG_CONSTANT    	= PARAM_FORMAT_LONG | VARIABLE_LONG_VALUE;
	private static final byte HEADER_LONG_VARIABLE    	= PARAM_FORMAT_LONG | PARAM_TYPE_VARIABLE;
	private static final int LONG1_VALUE_MAX = 0x0000007F;
	/**
	 * Signed int -128, so the one-byte long range is -128 to 127.
	 */
	private static final int LONG1_VALUE_MIN = 0xFFFFFF80;
	private static final int LONG2_VALUE_MAX = 0x00007FFF;
	/**
	 * Signed int -32768, so the two-byte long range is -32768 to 32767.
	 */
	private static final int LONG2_VALUE_MIN = 0xFFFF8000;
	private static final int LONG4_VALUE_MAX = 0x7FFFFFFF;
	/**
	 * Integer.MIN_VALUE, so the INT32 range check is always true for any int.
	 */
	private static final int LONG4_VALUE_MIN = 0x80000000;
	private static final byte CONSTANT_SHORT_POSITIVE = 0x00;
	private static final byte CONSTANT_SHORT_NEGATIVE = 0x20;
	private static final byte CONSTANT_LONG_VALUE = 0x00;
	private static final byte CONSTANT_LONG_LABEL = 0x20;
	private static final byte LONG_1BYTE_FOLLOW = 0x01;
	private static final byte LONG_2BYTE_FOLLOW = 0x02;
	private static final byte LONG_4BYTE_FOLLOW = 0x03;
	private static final byte LONG_ZERO_TERM_STRING = 0x00;
	/**
	 * Strings are written with this code ORed into the long format flag, giving a lead byte of
	 * 0x84.
	 */
	private static final byte LONG_ZERO_TERM_STRING_2 = 0x04;

	// Values (layer, out bitfield)
	private static final int DAISY_LAYER_MIN = 0x00;
	private static final int DAISY_LAYER_MAX = 0x03;
	private static final int OUT_BITFIELD_MIN = 0x00;
	private static final int OUT_BITFIELD_MAX = 0x0F;

	// Parameter types
	protected static final byte USER_SLOT = 0x01;
	/**
	 * Written straight after opFILE as its sub-command byte in startProgram.
	 */
	protected static final byte LOAD_IMAGE = 0x08;

	// DIRECT COMMAND BYTE CODES:
	/** op.SOUND_PLAY */
	protected static final byte opSound_PLAY = 0x02;

	protected static final byte opSound 					= (byte)0x94;
	protected static final byte opFILENAME					= (byte)0xC6;
	protected static final byte opFILE						= (byte)0xC0;

	/**
	 * Sub-command bytes written after opFILENAME in packTarGz and unpackTarGz.
	 */
	protected static final byte FILENAME_PACK 	= (byte)0x15;
	protected static final byte FILENAME_UNPACK = (byte)0x16;
	/** op.SOUND_READY */
	protected static final byte opSoundReady 				= (byte)0x96;

	/** op.PROGRAM_STOP */
	protected static final byte opPROGRAM_STOP = 0x02;
	/** op.PROGRAM_START */
	protected static final byte opPROGRAM_START = 0x03;

	/** op.OUTPUT_START */
	protected static final byte opOUTPUT_START  = (byte)0xA6;
	/** op.OUTPUT_POWER */
	protected static final byte opOUTPUT_POWER = (byte)0xA4;
	/** op.OUTPUT_SPEED */
	protected static final byte opOUTPUT_SPEED = (byte)0xA5;
	/** op.OUTPUT_STOP */
	protected static final byte opOUTPUT_STOP   = (byte)0xA3;

	/**
	 * Wraps an already built byte array with no header check.
	 */
	public EV3DirectCommand(byte[] rawData) {
		super(rawData);
	}

	/**
	 * Direct Command constructor.
	 *
	 * @param seqNr The command sequence number (0x0001 -> 0xFFFF)
	 * @param localBytes Number of local bytes that shall be allocated for variables (0 -> 63)
	 * @param globalBytes Number of global bytes that shall be allocated for variables (0 -> 1023)
	 * @param byteCodes The byte codes associated with the command
	 * @param reply If the command was sent with the reply indicator or not
	 */
	public EV3DirectCommand(int seqNr, int localBytes, int globalBytes, byte[] byteCodes, boolean reply) {
		// The header takes 7 bytes, so byteCodes are copied to index 7 onward.
		this(new byte[DCHEADER_SIZE + byteCodes.length]);

		// The size field excludes its own 2 bytes, so it is the array length minus 2. If the
		// variable allocation is out of range insDCVarAlloc returns -1 and the following copy
		// fails with an index error.
		int offs = insDCHeader(data, 0, data.length - 2, seqNr, reply, globalBytes, localBytes);
		EV3CommUtils.arraycopy(byteCodes, 0, data, offs, byteCodes.length);
	}

	/**
	 * Direct Command constructor.
	 *
	 * @param seqNr The command sequence number (0x0001 -> 0xFFFF)
	 * @param localBytes Number of local bytes that shall be allocated for variables (0 -> 63)
	 * @param globalBytes Number of global bytes that shall be allocated for variables (0 -> 1023)
	 * @param byteCodeArray The array containing byte codes associated with the command
	 * @param start Start index for copy of byte codes
	 * @param length Length of byte codes
	 * @param reply If the command was sent with the reply indicator or not
	 */
	public EV3DirectCommand(int seqNr, int localBytes, int globalBytes, int[] byteCodeArray, int start, int length,
			boolean reply) {
		// Only length entries from start are copied, so the array is sized from length, not from
		// the source array.
		this(new byte[DCHEADER_SIZE + length]);

		int offs = insDCHeader(data, 0, data.length - 2, seqNr, reply, globalBytes, localBytes);
		EV3CommUtils.arraycopy(byteCodeArray, start, data, offs, length);
	}

	/**
	 * Get amount of globals allocated in a direct command
	 * @return globals allocated in a direct command
	 */
	public int getGlobalBytesUsed() {
		int ret = 0;
		ret |= (0x00FF & data[INDEX_VAR_ALLOC_BYTE1]);
		// Only the low 2 bits of byte 6 belong to the globals; for example bytes 0x2C, 0x0D give
		// 0x12C = 300.
		ret |= ((0x0003 & data[INDEX_VAR_ALLOC_BYTE2]) << 8);
		return ret;
	}

	/**
	 * Get amount of locals allocated in a direct command
	 * @return locals allocated in a direct command
	 */
	public int getLocalBytesUsed() {
		int ret = 0;
		// The sign extension from the shift is cleared by the 0x3F mask, so the result is always 0
		// to 63.
		ret |= (0x003F & (data[INDEX_VAR_ALLOC_BYTE2] >> 2));
		return ret;
	}

	/**
	 * Insert variable allocation (2 bytes - globals 10 bits, locals 6 bits)
	 *
	 * @param array
	 *            The array to insert into
	 * @param start
	 *            The array index where to start to insert
	 * @param globalBytes
	 *            The number of global bytes to allocate as memory
	 * @param localBytes
	 *            The number of local bytes to allocate as memory
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insDCVarAlloc(byte[] array, int start, int globalBytes, int localBytes) {
		int result = -1;
		// Only upper bounds are checked; negative counts pass and are written as their low bits.
		if (globalBytes <= 0x03FF && localBytes <= 0x003F) {
			array[start++] = (byte)(0x00FF & globalBytes);
			// Locals go in the upper 6 bits and globals bits 8 and 9 in the lower 2; for example
			// 300 globals and 3 locals give 0x2C, 0x0D.
			array[start++] = (byte)((0x00FF & localBytes << 2) | (0x00FF & (globalBytes >> 8)));
			result = start;
		}
		return result;
	}

	/**
	 * Insert a DC-Command header to the array.
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param length Length in bytes of the total packet (excluding these size bytes)
	 * @param seqNr Sequence number of Direct Command
	 * @param reply True if to request a reply message from the sent command back
	 * @param globalBytes The number of global bytes to allocate as memory
	 * @param localBytes The number of local bytes to allocate as memory
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insDCHeader(byte[] array, int start, int length, int seqNr, boolean reply, int globalBytes, int localBytes) {
		// The size field comes first and covers everything after it, so callers pass the full
		// array length minus 2.
		start = EV3CommUtils.insLittleEndian(array, start, 2, length); 	// = cmd.length - 2
		start = EV3CommUtils.insLittleEndian(array, start, 2, seqNr); 	// seq nr
		// 0x00 asks the brick for a reply and 0x80 asks for none.
		array[start++] = reply ? DIRECT_COMMAND_REPLY : DIRECT_COMMAND_NO_REPLY; 		// 1 byte
		return insDCVarAlloc(array, start, globalBytes, localBytes); 	// 2 bytes: globals and locals
	}

	/**
	 * Insert a constant into the array.
	 *
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param value 0 to 31 if positive (0x00 to 0x1F),
	 * 					-1 to -32 if negative (0xFFFFFFFF to 0xFFFFFFE0)
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insConstantINT8Short(byte[] array, int start, int value) {
		int result = -1;
		if (value <= SHORT_VALUE_MAX && value >= SHORT_VALUE_MIN) {
			// The low 5 bits hold the value; for -1 that is 0x1F, and bit 0x20 is then set for the
			// sign, giving 0x3F.
			array[start] = (byte) (((value & PARAM_SHORT_VALUE_MASK) | PARAM_TYPE_CONSTANT));
			array[start] |= (value < 0 ? CONSTANT_SHORT_NEGATIVE : CONSTANT_SHORT_POSITIVE);
			result = start + 1;
		}
		return result;
	}

	/**
	 * Insert a constant into the array.
	 *
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param value INT8: -128 to 127
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insConstantINT8Long(byte[] array, int start, int value) {
		int result = -1;
		if (value <= LONG1_VALUE_MAX && value >= LONG1_VALUE_MIN) {
			// A lead byte of 0x81 says one value byte follows.
			array[start++] = (byte) (PARAM_FORMAT_LONG | CONSTANT_LONG_VALUE | LONG_1BYTE_FOLLOW);
			array[start++] = (byte) (value & 0xFF);
			result = start;
		}
		return result;
	}

	/**
	 * Insert a INT16 constant into the array.
	 *
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param value INT16: -32768 to 32767
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insConstantINT16(byte[] array, int start, int value) {
		int result = -1;
		if (value <= LONG2_VALUE_MAX && value >= LONG2_VALUE_MIN) {
			// A lead byte of 0x82 says two little endian value bytes follow.
			array[start++] = (byte) (PARAM_FORMAT_LONG | CONSTANT_LONG_VALUE | LONG_2BYTE_FOLLOW);
			result = EV3CommUtils.insLittleEndian(array, start, 2, value);
		}
		return result;
	}

	/**
	 * Insert a INT32 constant into the array.
	 *
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param value INT32: -2147483648 to 2147483647 (0x80000000 to 0x7FFFFFFF)
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insConstantINT32(byte[] array, int start, int value) {
		int result = -1;
		if (value <= LONG4_VALUE_MAX && value >= LONG4_VALUE_MIN) {
			// A lead byte of 0x83 says four little endian value bytes follow.
			array[start++] = (byte) (PARAM_FORMAT_LONG | CONSTANT_LONG_VALUE | LONG_4BYTE_FOLLOW);
			result = EV3CommUtils.insLittleEndian(array, start, 4, value);
		}
		return result;
	}

	/**
	 * Insert a zero terminated string to the array.
	 *
	 * @param array The array to insert into
	 * @param offset The array index where to start to insert
	 * @param val A string
	 * @return The current index in the array after having inserted to the array
	 */
	private static int insConstantSTRING(byte[] array, int offset, String val) {
		// Writes 1 lead byte, the encoded bytes and a zero terminator, so callers must reserve the
		// encoded length + 2 bytes.
		array[offset++] = (byte) (PARAM_FORMAT_LONG | LONG_ZERO_TERM_STRING_2);
		byte[] bytes = val.getBytes();
		EV3CommUtils.arraycopy(bytes, 0, array, offset, bytes.length);
		offset += bytes.length;
		array[offset++] = 0;
		return offset;
	}

	/**
	 * Insert a local variable short (5 bit) into the array.
	 *
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param index The local variable index
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insLocalVarShort(byte[] array, int start, int index) {
		int result = -1;
		// The range check allows negative indexes, which are then masked to 5 bits with no sign
		// flag.
		if (index <= SHORT_VALUE_MAX && index >= SHORT_VALUE_MIN) {
			array[start] = (byte) (((index & PARAM_SHORT_VALUE_MASK) | PARAM_TYPE_VARIABLE | VARIABLE_LOCAL));
			result = start + 1;
		}
		return result;
	}

	/**
	 * Insert a global variable short (5 bit) into the array.
	 *
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param index The global variable index
	 * @return The current index in the array after having inserted to the array, -1 for error
	 */
	protected static int insGlobalVarShort(byte[] array, int start, int index) {
		int result = -1;
		if (index <= SHORT_VALUE_MAX && index >= SHORT_VALUE_MIN) {
			// VARIABLE_GLOBAL sets bit 0x20, giving lead bytes 0x60 to 0x7F.
			array[start]  = (byte) (((index & PARAM_SHORT_VALUE_MASK) | PARAM_TYPE_VARIABLE | VARIABLE_GLOBAL));
			result = start + 1;
		}
		return result;
	}

	/**
	 * Layers 0 to 3 fit the short constant form, so this always writes a single byte or returns
	 * -1.
	 */
	protected static int insDaisyLayer(byte[] array, int start, int daisyLayer) {
		int result;
		if (daisyLayer <= DAISY_LAYER_MAX && daisyLayer >= DAISY_LAYER_MIN) {
			result = insConstantINT8Short(array, start, daisyLayer);
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Bitfields 0 to 15 fit the short constant form, so this always writes a single byte or
	 * returns -1.
	 */
	protected static int insOutBitfield(byte[] array, int nextIndex, int outBitfield) {
		int result;
		if (outBitfield <= OUT_BITFIELD_MAX && outBitfield >= OUT_BITFIELD_MIN) {
			result = insConstantINT8Short(array, nextIndex, outBitfield);
		} else {
			result =-1;
		}
		return result;
	}

	/**
	 * Stops the addressed outputs.
	 *
	 * @param daisyLayer The daisy chain layer (0 to 3)
	 * @param outBitfield The output bitfield (0 to 15) telling which output ports to address.
	 * @param brake boolean - brake
	 *
	 * @return the payload byte array
	 */
	public static byte[] outputStop(int seqNr, int daisyLayer, int outBitfield, boolean brake, boolean reply) {
		// The 4 payload bytes are the opcode, layer, bitfield and brake flag, each 1 byte.
		byte[] cmd = new byte[DCHEADER_SIZE + 4];
		int offs = 0;

		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 0);

		cmd[offs++] = (byte) opOUTPUT_STOP;
		offs = insDaisyLayer(cmd, offs, daisyLayer);
		offs = insOutBitfield(cmd, offs, outBitfield);
		// The brake flag is written as a short constant 0 or 1.
		insConstantINT8Short(cmd, offs, (brake ? 1 : 0));

		return cmd;
	}

	/**
	 * “op” (1 byte)
	 * “lay” (1 byte)
	 * "bits (bitfield)"(1 byte)
	 * "speed" (2 bytes)
	 * “op” (1 byte)
	 * “lay” (1 byte)
	 * "bits (bitfield)"(1 byte)
	 *
	 * @param daisyLayer The daisy chain layer (0 to 3)
	 * @param outBitfield The output bitfield (0 to 15) telling which output ports to address.
	 * @param speed The speed (-128 to 127)
	 *
	 * @return the payload byte array
	 */
	public static byte[] outputSpeed(int seqNr, int daisyLayer, int outBitfield, int speed, boolean reply) {
		// 8 payload bytes: opcode, layer, bitfield, 2-byte speed, then opcode, layer, bitfield for
		// the start.
		byte[] cmd = new byte[DCHEADER_SIZE + 8];
		int offs = 0;
		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 0);

		cmd[offs++] = (byte) opOUTPUT_SPEED;
		offs = insDaisyLayer(cmd, offs, daisyLayer);
		offs = insOutBitfield(cmd, offs, outBitfield);
		// The speed takes 2 bytes, a 0x81 lead byte and the value byte. Outside -128 to 127 this
		// returns -1 and the next write fails with an index error.
		offs = insConstantINT8Long(cmd, offs, speed);	// int speed

		// The start is placed after the speed setting in the same command.
		cmd[offs++] = (byte) opOUTPUT_START;
		offs = insDaisyLayer(cmd, offs, daisyLayer);
		offs = insOutBitfield(cmd, offs, outBitfield);
		return cmd;
	}

	/**
	 * “op” (1 byte)
	 * “lay” (1 byte)
	 * "bits (bitfield)"(1 byte)
	 * "power" (2 bytes)
	 * “op” (1 byte)
	 * “lay” (1 byte)
	 * "bits (bitfield)"(1 byte)
	 *
	 * @param daisyLayer The daisy chain layer (0 to 3)
	 * @param outBitfield The output bitfield (0 to 15) telling which output ports to address.
	 * @param power The power (-128 to 127)
	 *
	 * @return the payload byte array
	 */
	public static byte[] outputPower(int seqNr, int daisyLayer, int outBitfield, int power, boolean reply) {
		// Same 8-byte layout as outputSpeed, with power in place of speed.
		byte[] cmd = new byte[DCHEADER_SIZE + 8];
		int offs = 0;
		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 0);

		cmd[offs++] = (byte) opOUTPUT_POWER;
		offs = insDaisyLayer(cmd, offs, daisyLayer);
		offs = insOutBitfield(cmd, offs, outBitfield);
		offs = insConstantINT8Long(cmd, offs, power);

		cmd[offs++] = (byte) opOUTPUT_START;
		offs = insDaisyLayer(cmd, offs, daisyLayer);
		offs = insOutBitfield(cmd, offs, outBitfield);
		return cmd;
	}

	/**
	 * Loads a program (rbf file) into the user slot and starts it.
	 *
	 * @param seqNr - the sequence nr
	 * @param path - to program in EV3 brick, ".rbf" is appended if missing
	 *
	 * @return The byte array containing the start program command
	 */
	public static byte[] startProgram(int seqNr, String path, boolean reply) {
		String stPath = path;
		if (!stPath.endsWith(".rbf"))
			stPath += ".rbf";
		// 12 payload bytes: opFILE, sub-command, slot, string lead and terminator, four local
		// variable bytes, opPROGRAM_START, slot, and a final constant byte.
		byte[] cmd = new byte[DCHEADER_SIZE + 12 + stPath.getBytes().length];
		int offs = 0;
		// Reserves 8 local bytes, used as two 4-byte locals at offsets 0 and 4.
		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 8);

		// load the image into the user slot
		cmd[offs++] = (byte) opFILE;
		cmd[offs++] = (byte) LOAD_IMAGE;
		cmd[offs++] = (byte) USER_SLOT;
		offs = insConstantSTRING(cmd, offs, stPath);
		// The load writes its results to locals 0 and 4, which the start reads back.
		offs = insLocalVarShort(cmd, offs, 0);
		offs = insLocalVarShort(cmd, offs, 4);

		// start the program in the user slot
		cmd[offs++] = (byte) opPROGRAM_START;
		cmd[offs++] = (byte) USER_SLOT;
	    offs = insLocalVarShort(cmd, offs, 0);
	    offs = insLocalVarShort(cmd, offs, 4);

	    // A trailing debug flag constant 0, which fills the last of the 12 reserved bytes.
	    insConstantINT8Short(cmd, offs, 0);

		return cmd;
	}

	// Just stopping program in slot
	public static byte[] stopProgram(int seqNr, boolean reply) {
		byte[] cmd = new byte[DCHEADER_SIZE + 2];
		int offs = 0;
		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 0);

		cmd[offs++] = (byte) opPROGRAM_STOP;
		cmd[offs++] = (byte) USER_SLOT;
		return cmd;
	}

	/**
	 * Method plays a sound file
	 *
	 * Format: [bytecode sound play],[volume],[filename, zero terminated],[bytecode sound ready]
	 *
	 * @param seqNr - the sequence nr
	 * @param path The sound file path in the EV3 brick
	 * @param volume The volume
	 *
	 * @return The byte array containing the playSoundFile command
	 */
	public static byte[] playSoundFile(int seqNr, String path, int volume, boolean reply) {
		// 7 payload bytes: two opcode bytes, the 2-byte volume, the string lead and terminator,
		// and opSoundReady.
		byte[] cmd = new byte[DCHEADER_SIZE + 7 + path.getBytes().length];
		int offs = 0;
		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 0);

		cmd[offs++] = (byte) opSound;
		cmd[offs++] = opSound_PLAY;

		// The volume uses the long one-byte form, so it must be -128 to 127.
		offs = insConstantINT8Long(cmd, offs, volume);
		offs = insConstantSTRING(cmd, offs, path);
		cmd[offs++] = (byte) opSoundReady;
		return cmd;
	}

	public static byte[] packTarGz(int seqNr, String packPath, boolean reply) {
		// The space escaping runs on this copy; the array is sized only after it.
		String path = packPath.substring(0);
		// escape every space with a backslash
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == ' ') {
				if (i == 0){
					// Prefixing shifts the space to index 1, so the next pass sees a backslash
					// before it and skips it.
					path = "\\" + path;
				} else {
				if (path.charAt(i-1) != '\\') {
					String before = path.substring(0, i);
					String after = path.substring(i, path.length());
					// After inserting, the space moves to i + 1 and is then preceded by a
					// backslash, so it is not escaped twice.
					path = before + "\\" + after;
				}
				}
			}
		}
		// 4 payload bytes: opFILENAME, the sub-command, the string lead byte and the terminator.
		byte[] cmd = new byte[DCHEADER_SIZE + 4 + path.getBytes().length];
		int offs = 0;
		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 0);

		cmd[offs++] = (byte) opFILENAME;
		cmd[offs++] = (byte) FILENAME_PACK;
		offs = insConstantSTRING(cmd, offs, path);
		return cmd;

	}

	public static byte[] unpackTarGz(int seqNr, String unpackPath, boolean reply) {
		// Escaping matches packTarGz; spaces already preceded by a backslash are left as they are.
		String path = unpackPath.substring(0);
		// escape every space with a backslash
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i)==' ') {
				if (i == 0){
					path = "\\" + path;
				} else {
					if (path.charAt(i-1) != '\\') {
						String before = path.substring(0,i);
						String after = path.substring(i, path.length());
						path = before + "\\" + after;
					}
				}
			}
		}

		byte[] cmd = new byte[DCHEADER_SIZE + 4 + path.getBytes().length];
		int offs = 0;
		offs = insDCHeader(cmd, offs, cmd.length - 2, seqNr, reply, 0, 0);

		cmd[offs++] = (byte) opFILENAME;
		cmd[offs++] = (byte) FILENAME_UNPACK;
		offs = insConstantSTRING(cmd, offs, path);
		return cmd;

	}


	public static byte[] buildDirectcommandFromHexString(String hexString, int seqNr, boolean reply,
			int globalVars, int localVars) {
		byte[] cmd = null;

		// An odd length cannot form whole bytes, so null is returned instead of a command.
		if (hexString.length() % 2 == 0) {
			byte[] tmp = EV3CommUtils.hexStringToBytes(hexString);
			cmd = new byte[DCHEADER_SIZE + tmp.length];

			int i = 0;
			// The header's variable allocation comes from the arguments, since the byte codes are
			// opaque here.
			i = insDCHeader(cmd, i, cmd.length - 2, seqNr, reply, globalVars, localVars);
			EV3CommUtils.arraycopy(tmp, 0, cmd, i, tmp.length);
		}

		return cmd;
	}

}
