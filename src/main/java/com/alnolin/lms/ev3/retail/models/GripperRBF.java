/*
 * Holds the same kind of constants and command builders for another program: four action codes,
 * its directory, files, checksums and archive. Here the pull command also takes two output values.
 * Every builder clones its template before writing into it.
 */
package com.alnolin.lms.ev3.retail.models;

@SuppressWarnings("javadoc")
public class GripperRBF {

	public static final byte ACTION_RAISE = 2;
	public static final byte ACTION_LOWER = 3;
	public static final byte ACTION_IDLEBEEP = 4;
	public static final byte ACTION_SHUT_DOWN = 5;
	public static final String DIR_FILES = "/home/root/lms2012/prjs/gripper/";
	public static final String DIR_ARCHIVE = "/home/root/lms2012/prjs/";
	public static final String FILE_gripper_rbf = "gripper.rbf";
	public static final String MD5_gripper_rbf = "6408E3B72A9C05711E4F40BF9497B7FD";
	public static final String FILE_blip2_rsf = "blip2.rsf";
	public static final String MD5_blip2_rsf = "822AFC4A100189CB86D0E750C32B810A";
	public static final String FILE_blip4_rsf = "blip4.rsf";
	public static final String MD5_blip4_rsf = "E6295B44785F88B40CBB3A797493DEFF";
	public static final String ARCHIVE_gripper_raf = "gripper.raf";
	private static final byte[] getPullDirectCommandTemplate = new byte [] {0x1c, 0x00, (byte)0x00, 0x00, 0x00, 0x04, 0x04, 0x30, (byte)0x81, 0x00, 0x40, 0x7e, 0x01, 0x00, 0x01, 0x01, 0x40, 0x30, (byte)0x81, 0x00, 0x40, 0x7e, 0x01, 0x00, 0x02, 0x01, 0x40, (byte)0x81, 0x01, 0x60};
	/**
	 * The sequence number goes into bytes 2 and 3, low byte first. Only the low byte of
	 * motorOutputA is kept, at byte 9, and of motorOutputB, at byte 19, so 300 becomes 0x2C.
	 */
	public static byte[] getPullDirectCommand(int seqNr, int motorOutputA, int motorOutputB) {
		byte[] msg = getPullDirectCommandTemplate.clone();
		msg[2] = (byte)(seqNr & 0xff);
		msg[3] = (byte)((seqNr >> 8) & 0xff);
		msg[9] = (byte)(motorOutputA & 0xff);
		msg[19] = (byte)(motorOutputB & 0xff);
		return msg;
	}
	/**
	 * Combines the four bytes from start+5, lowest first. For example, 0xE8 0x03 0x00 0x00 gives
	 * 1000.
	 */
	public static int parse_BatteryLevel_From_getPullDirectCommand_Reply(byte[] data, int start) {
		int ret = 0;
		ret = ret | (data[start + 5] & 0xff);
		ret = ret | (data[start + 5 + 1] & 0xff) << 8;
		ret = ret | (data[start + 5 + 2] & 0xff) << 16;
		ret = ret | (data[start + 5 + 3] & 0xff) << 24;
		return ret;
	}
	private static final byte[] getActionDirectCommandTemplate = new byte [] {0x0f, 0x00, (byte)0x00, 0x00, (byte)0x80, 0x00, 0x04, 0x30, (byte)0x81, 0x00, 0x40, 0x7e, 0x01, 0x00, 0x00, 0x01, 0x40};
	/**
	 * The action's low byte goes to byte 9, so ACTION_LOWER (3) puts 0x03 there.
	 */
	public static byte[] getActionDirectCommand(int seqNr, int action) {
		byte[] msg = getActionDirectCommandTemplate.clone();
		msg[2] = (byte)(seqNr & 0xff);
		msg[3] = (byte)((seqNr >> 8) & 0xff);
		msg[9] = (byte)(action & 0xff);
		return msg;
	}
}
