package com.alnolin.lms.ev3.comm;

/**
 * Handles creation of system commands to an EV3 brick.
 * <p>
 * System command structure:<br>
 * <ol start="0">
 * <li>Message size [INT16 LittleEndian], total of 2 bytes.
 *     Size is the full command length without the msg size bytes.
 * <li>Message counter [INT16 LittleEndian]
 * <li>Command type [INT8] (0x01 -> reply, 0x81 -> no reply)
 * <li>System command [INT8]
 * <li>Command parameters
 * </ol>
 */
public class EV3SystemCommand extends EV3CommMessage {

	// System command codes
	public static final byte CMD_BEGIN_DOWNLOAD            = -110;
	/**
	 * System command codes run in sequence from -110, which is 0x92 as an unsigned byte.
	 */
	public static final byte CMD_CONTINUE_DOWNLOAD         = -109;
	public static final byte CMD_BEGIN_UPLOAD              = -108;
	public static final byte CMD_CONTINUE_UPLOAD           = -107;
	public static final byte CMD_BEGIN_GETFILE             = -106;
	public static final byte CMD_CONTINUE_GETFILE          = -105;
	public static final byte CMD_CLOSE_FILEHANDLE          = -104;
	public static final byte CMD_LIST_FILES                = -103;
	public static final byte CMD_CONTINUE_LIST_FILES       = -102;
	public static final byte CMD_CREATE_DIR                = -101;
	public static final byte CMD_DELETE_FILE               = -100;
	public static final byte CMD_LIST_OPEN_HANDLES         = -99;
	public static final byte CMD_WRITEMAILBOX              = -98;
	public static final byte CMD_BLUETOOTHPIN              = -97;
	public static final byte CMD_ENTERFWUPDATE             = -96;
	public static final byte CMD_SETBUNDLEID               = -95;
	public static final byte CMD_SETBUNDLESEEDID           = -94;



	public EV3SystemCommand(byte[] rawData) {
		super(rawData);
	}

	/**
	 * Insert a system command header to the array.
	 * @param array The array to insert into
	 * @param start The array index where to start to insert
	 * @param length Length in bytes of the total packet (excluding these size bytes)
	 * @param seqNr Sequence number of the system command
	 * @param reply True if to request a reply message from the sent command back
	 * @return The current index in the array after having inserted to the array
	 */
	protected static int insSCHeader(byte[] array, int start, int length, int seqNr, boolean reply) {
		start = EV3CommUtils.insLittleEndian(array, start, 2, length); 	// = cmd.length - 2
		start = EV3CommUtils.insLittleEndian(array, start, 2, seqNr); 	// seq nr
		// 0x01 asks for a reply and 0x81 for none.
		array[start++] = reply ? SYSTEM_COMMAND_REPLY : SYSTEM_COMMAND_NO_REPLY; // 1 byte
		return start;
	}

	/**
	 * Begin download i.e. copy from PC to the EV3
	 *
	 * @param seqNr - The command sequence number (0x0001 -> 0xFFFF)
	 * @param fileByteSize - number of bytes to download
	 * @param filePath - the target file path name
	 *
	 * @return the system command itself
	 */
	public static byte[] beginDownload(int seqNr, int fileByteSize, String filePath) {
		// 11 = 5 header bytes + command byte + 4-byte size + zero terminator.
		byte[] cmd = new byte[11 + filePath.getBytes().length];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_BEGIN_DOWNLOAD;
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 4, fileByteSize);
		byte[] filePathArray = filePath.getBytes();
		// The array is sized from the encoded byte count, matching the copy below.
		System.arraycopy(filePathArray, 0, cmd, offs, filePathArray.length);
		cmd[offs + filePathArray.length] = 0;
		return cmd;
	}

	/** Continue download to the EV3
	 *
	 * @param seqNr sequence number
	 *
	 * @param handle handle to file, as returned for the begin download command
	 * @param data byte array with data
	 * @param dataOffset offset in data array to where to write from
	 * @param writeLength number of bytes to write from the data array (max 1017)
	 * @param reply flag
	 *
	 * @return the System command itself
	 */
	public static byte[] continueDownload(int seqNr, byte handle, byte[] data, int dataOffset, int writeLength, boolean reply) {
		// 1017 bytes plus the 7 header, command and handle bytes gives 1024.
		if (writeLength > 1017) {
			throw new IllegalArgumentException("Continue download can not transfer more then 1017 bytes of data!");
		}
		// 7 bytes are the 5 header bytes, the command and the handle.
		byte[] cmd = new byte[1 + 2 + 4 + writeLength];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, reply);
		cmd[offs++] = CMD_CONTINUE_DOWNLOAD;
		cmd[offs++] = handle;

		System.arraycopy(data, dataOffset, cmd, offs, writeLength);
		return cmd;
	}

	/**
	 * Begin upload i.e. copy from the EV3 to the PC
	 *
	 * @param seqNr sequence number
	 * @param bytesToRead The maximum number of bytes to read
	 *
	 * @param filePath The file path
	 * @return the System command itself
	 */
	public static byte[] beginUpload(int seqNr, int bytesToRead, String filePath) {
		// 9 = 5 header bytes + command byte + 2-byte read size + zero terminator.
		final int MSG_SIZE = filePath.getBytes().length + 9;
		byte[] cmd = new byte[MSG_SIZE];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_BEGIN_UPLOAD;
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 2, bytesToRead);
		byte[] filePathArray = filePath.getBytes();
		System.arraycopy(filePathArray, 0, cmd, offs, filePathArray.length);
		cmd[offs + filePathArray.length] = 0;
		return cmd;
	}

	/**
	 * Continue upload i.e. copy from the EV3 to the PC
	 *
	 * @param seqNr sequence number
	 * @param handle Handle to file, as returned for the begin upload command
	 *
	 * @param bytesToRead - max number of file bytes to send to the PC
	 *
	 * @return the System command itself
	 */
	public static byte[] continueUpload(int seqNr, byte handle, int bytesToRead) {
		// 5 header bytes, command, handle and a 2-byte read size.
		byte[] cmd = new byte[9];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_CONTINUE_UPLOAD;
		cmd[offs++] = handle;
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 2, bytesToRead);
		return cmd;
	}

	/**
	 * Begin reading a file from the EV3
	 *
	 * @param seqNr sequence number
	 * @param bytesToRead Max number of file bytes to get from the file
	 * @param filePath - the file name where to read the data from
	 * @return the System command itself
	 */
	public static byte[] beginGetFile(int seqNr, int bytesToRead, String filePath) {
		// Same 9-byte layout as beginUpload.
		final int MSG_SIZE = filePath.getBytes().length + 9;
		byte[] cmd = new byte[MSG_SIZE];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_BEGIN_GETFILE;
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 2, bytesToRead);
		byte[] filePathArray = filePath.getBytes();
		System.arraycopy(filePathArray, 0, cmd, offs, filePathArray.length);
		cmd[offs + filePathArray.length] = 0;
		return cmd;
	}

	/**
	 * Continue reading a file from the EV3
	 *
	 * @param seqNr sequence number
	 * @param handle Handle to file. It is the return value from the CMD_BEGIN_GETFILE system command
	 * @param bytesToRead Max number of file bytes to get from the file
	 * @return the System command itself
	 */
	public static byte[] continueGetFile(int seqNr, byte handle, int bytesToRead) {
		byte[] cmd = new byte[9];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_CONTINUE_GETFILE;
		cmd[offs++] = handle;
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 2, bytesToRead);
		return cmd;
	}

	/**
	 * List the files of a directory
	 *
	 * @param seqNr sequence number
	 * @param filePathList path of the directory to list
	 * @param bytesToRead Max number of bytes to read
	 * @return the System command itself
	 */
	public static byte[] listFiles(int seqNr, String filePathList, int bytesToRead) {
		// Same 9-byte layout as beginUpload, with the directory path as the string.
		final int MSG_SIZE = filePathList.getBytes().length + 9;
		byte[] cmd = new byte[MSG_SIZE];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_LIST_FILES;
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 2, bytesToRead);
		byte[] filePathArray = filePathList.getBytes();
		System.arraycopy(filePathArray, 0, cmd, offs, filePathArray.length);
		cmd[offs + filePathArray.length] = 0;
		return cmd;
	}

	/**
	 * Continue with file list
	 *
	 * @param seqNr sequence number
	 * @param handle file handle to continue with
	 * @param bytesToRead Max number of bytes to read
	 * @return the System command itself
	 */
	public static byte[] continueListFiles(int seqNr, byte handle, int bytesToRead) {
		byte[] cmd = new byte[9];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_CONTINUE_LIST_FILES;
		cmd[offs++] = handle;
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 2, bytesToRead);
		return cmd;
	}

	/**
	 * Close file handle
	 *
	 * @param seqNr - sequence number
	 *
	 * @param handle - file handle to close
	 * @param hash - file hash, or null for none
	 * @param reply - if message shall request a reply
	 *
	 * @return the System command itself
	 */
	public static byte[] closeFileHandle(int seqNr, byte handle, byte[] hash, boolean reply) {
		byte[] cmd;
		if (hash != null) {
			// The hash goes at index 7, after the header, command and handle, so it is copied
			// before the header is written.
			cmd = new byte[7 + hash.length];
			System.arraycopy(hash, 0, cmd, 7, hash.length);
		} else {
			cmd = new byte[7 + 1];
			// With no hash a single zero byte is sent in its place.
			cmd[7] = 0;	// no hash
		}
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, reply);
		cmd[offs++] = CMD_CLOSE_FILEHANDLE;
		cmd[offs++] = handle;
		return cmd;
	}

	/**
	 * Create a new directory
	 *
	 * @param seqNr - sequence number
	 *
	 * @param dirFullPath full directory path
	 * @param reply - if message shall request a reply
	 *
	 * @return the System command itself
	 */
	public static byte[] createDir(int seqNr, String dirFullPath, boolean reply) {
		// 7 = 5 header bytes + command byte + zero terminator.
		byte[] cmd = new byte[dirFullPath.getBytes().length + 7];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, reply);
		cmd[offs++] = CMD_CREATE_DIR;

		byte[] archivePathArray = dirFullPath.getBytes();
		System.arraycopy(archivePathArray, 0, cmd, offs, archivePathArray.length);
		cmd[offs + archivePathArray.length] = 0;
		return cmd;
	}

	/**
	 * Delete a file
	 *
	 * @param seqNr - sequence number
	 *
	 * @param filePath full file path
	 * @param reply - if message shall request a reply
	 *
	 * @return the System command itself
	 */
	public static byte[] deleteFile(int seqNr, String filePath, boolean reply) {
		// Same layout as createDir.
		byte[] cmd = new byte[filePath.getBytes().length + 7];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, reply);
		cmd[offs++] = CMD_DELETE_FILE;

		byte[] archivePathArray = filePath.getBytes();
		for (byte b : archivePathArray) {
			cmd[offs++] = b;
		}
		cmd[offs] = 0;
		return cmd;
	}

	/**
	 * List open file handles
	 *
	 * @param seqNr - sequence number
	 * @return the System command itself
	 */
	public static byte[] listOpenHandles(int seqNr) {
		// Only the 5 header bytes and the command byte.
		byte[] cmd = new byte[6];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, true);
		cmd[offs++] = CMD_LIST_OPEN_HANDLES;
		return cmd;
	}

	/**
	 * Write to the EV3's mailbox with given name (this is the name seen at EV3 side)
	 *
	 * @param seqNr sequence number
	 * @param mailboxName - name of box to write to
	 * @param msgData The message data
	 * @param reply - if message shall request a reply
	 *
	 * @return the System command itself
	 */
	public static byte[] writeMailbox(int seqNr, String mailboxName, byte[] msgData, boolean reply) {
		// Extra space: 5 header bytes, command, name length byte, 2-byte data length and the name
		// terminator.
		byte[] cmd = new byte[mailboxName.getBytes().length + 7 + 2 + msgData.length + 1];
		int offs = 0;
		offs = insSCHeader(cmd, offs, cmd.length - 2, seqNr, reply);
		cmd[offs++] = CMD_WRITEMAILBOX;
		// The length byte counts the zero terminator, so "abc" is sent as 4.
		cmd[offs++] = (byte) (0xFF & (mailboxName.getBytes().length + 1));
		byte[] mailboxNameArray = mailboxName.getBytes();
		for (byte b : mailboxNameArray) {
			cmd[offs++] = b;
		}
		cmd[offs++] = 0; // string end

		// The message data length is a little endian 2-byte value placed just before the data.
		offs = EV3CommUtils.insLittleEndian(cmd, offs, 2, (msgData.length));
		for (byte b : msgData) {
			cmd[offs++] = b;
		}

		return cmd;
	}
}
