/*
 * Holds constants for one brick program: action codes, directories, file names with their
 * checksums, and the archive name. It also builds two byte commands and parses one reply. Each
 * builder clones its fixed template, so the shared array is never changed, then writes the
 * sequence number and any argument at fixed offsets.
 */
package com.alnolin.lms.ev3.retail.models;

@SuppressWarnings("javadoc")
public class EverstormRBF {

	public static final byte ACTION_STOP = 2;
	public static final byte ACTION_FORWARD = 3;
	public static final byte ACTION_BACKWARD = 4;
	public static final byte ACTION_LEFT = 5;
	public static final byte ACTION_RIGHT = 6;
	public static final byte ACTION_SHOOT = 7;
	public static final byte ACTION_SHOOT_UP = 8;
	public static final byte ACTION_ATTACK = 9;
	public static final byte ACTION_SKATE = 10;
	public static final byte ACTION_IDLE_HEY = 11;
	public static final byte ACTION_IDLE_SNEEZE = 12;
	public static final byte ACTION_IDLE_LEFT_RIGHT = 13;
	public static final byte ACTION_SHUT_DOWN = 14;
	public static final String DIR_FILES = "/home/root/lms2012/prjs/everstorm/";
	public static final String DIR_ARCHIVE = "/home/root/lms2012/prjs/";
	public static final String FILE_everstorm_rbf = "everstorm.rbf";
	public static final String MD5_everstorm_rbf = "6CA32EC66285AF873D06E655D57580B7";
	public static final String FILE_ok0_rsf = "ok0.rsf";
	public static final String MD5_ok0_rsf = "618E884F3AEB841C25BA7A6F363818BF";
	public static final String FILE_ok1_rsf = "ok1.rsf";
	public static final String MD5_ok1_rsf = "C43675E688C8C44186CCDDF929524B20";
	public static final String FILE_hey_rsf = "hey.rsf";
	public static final String MD5_hey_rsf = "F63132E89C15D3ACF3D27774691A2814";
	public static final String FILE_sneeze_rsf = "sneeze.rsf";
	public static final String MD5_sneeze_rsf = "54DFA6EA25880639FE453ED8AB4BF8A7";
	public static final String FILE_left_rsf = "left.rsf";
	public static final String MD5_left_rsf = "FA70D0E2052A3B8A6A66516EC517A1FD";
	public static final String FILE_right_rsf = "right.rsf";
	public static final String MD5_right_rsf = "E1F1EF5A69D5DBCE1980BF0E07FF673D";
	public static final String ARCHIVE_everstorm_raf = "everstorm.raf";
	/**
	 * The sequence number goes into bytes 2 and 3, low byte first. For example, seqNr 0x0102 gives
	 * msg[2]=0x02 and msg[3]=0x01, and any bits above 16 are dropped.
	 */
	private static final byte[] getPullDirectCommandTemplate = new byte [] {0x08, 0x00, (byte)0x00, 0x00, 0x00, 0x04, 0x04, (byte)0x81, 0x01, 0x60};
	public static byte[] getPullDirectCommand(int seqNr) {
		byte[] msg = getPullDirectCommandTemplate.clone();
		msg[2] = (byte)(seqNr & 0xff);
		msg[3] = (byte)((seqNr >> 8) & 0xff);
		return msg;
	}
	/**
	 * Reads a little-endian 32-bit int from the bytes at start+5 through start+8. For example,
	 * 0x10 0x27 0x00 0x00 gives 10000. The array must hold at least start+9 bytes, or
	 * ArrayIndexOutOfBoundsException is thrown.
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
	 * Uses the same sequence number layout as the pull command. The action's low byte goes to byte
	 * 9, so ACTION_SHOOT (7) puts 0x07 there.
	 */
	public static byte[] getActionDirectCommand(int seqNr, int action) {
		byte[] msg = getActionDirectCommandTemplate.clone();
		msg[2] = (byte)(seqNr & 0xff);
		msg[3] = (byte)((seqNr >> 8) & 0xff);
		msg[9] = (byte)(action & 0xff);
		return msg;
	}
}
