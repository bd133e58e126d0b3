package com.alnolin.lms.ev3.comm;

public class EV3CommUtils extends EV3CommConstants {

	/**
	 * Checks the passed Bluetooth MAC address against the LEGO ranges and
	 * returns the corresponding {@link PBrickType}.
	 * 
	 * @param bluetoothAddress
	 * @return the corresponding {@link PBrickType}, or <code>null</code> if the
	 *         assignment failed
	 */
	public static PBrickType getPBrickType(String bluetoothAddress) {
		// Separators are stripped first, so "00:16:53:..." and "001653..." both match the prefix.
		String s = bluetoothAddress.replaceAll("[^A-Fa-f0-9]", "");

		if (s.startsWith("001653")) {
			int legoAddress = Integer.parseInt(s.substring(6), 16);
			// The remaining six hex digits pick the type: 0 to 3997695 is NXT, 3997696 to 7995391
			// is EV3, anything else gives null.
			if ((legoAddress >= 0) && (legoAddress <= 3997695L))
				return PBrickType.NXT();
			if ((legoAddress >= 3997696) && (legoAddress <= 7995391))
				return PBrickType.EV3();
		}

		return null;
	}

	/**
	 * Converts the specified byte array to a string using a comma seperated
	 * array {comma, comma, ...} format.
	 * 
	 * @param bytes
	 * @return the string
	 */
	public static String bytesToArrayDefine(byte[] bytes) {
		String ret = "{";

		for (int i = 0; i < bytes.length; i++) {
			ret += bytes[i];
			if (i < bytes.length - 1)
				ret += ",";
		}
		ret += "}";

		return ret;
	}

	/**
	 * Converts the specified hex string to a byte array.
	 * 
	 * @param hex
	 * @return The converted byte array
	 */
	public static byte[] hexStringToBytes(String hex) {
		// An odd trailing hex digit is ignored; for example "ABC" gives one byte, 0xAB.
		byte[] ret = new byte[hex.length() / 2];

		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
		}

		return ret;
	}

	/**
	 * Converts the specified byte to a hex string representation.
	 * 
	 * @param b
	 * @return The converted string
	 */
	public static String byteToHexString(byte b) {
		// Negative bytes are sign-extended to eight hex digits, for example -1 gives "ffffffff",
		// so only the last two digits are kept.
		String ret = Integer.toHexString(b);

		if (ret.length() == 1)
			ret = "0" + ret;
		else if (ret.length() == 8)
			ret = ret.substring(6);

		return ret.toUpperCase();
	}

	/**
	 * Converts the specified byte array to a string containing a sequence of
	 * bytes in a hex string representation, each prefixed with "0x".
	 * 
	 * @param bytes
	 * @return The converted string
	 */
	public static String bytesToHexSequenceString(byte[] bytes) {
		String ret = "";

		for (int i = 0; i < bytes.length; i++) {
			ret += "0x" + byteToHexString(bytes[i]);
			if (i < bytes.length - 1)
				ret += " ";
		}

		return ret;
	}

	/**
	 * Converts the specified byte array to a string.
	 * 
	 * @param bytes
	 * @return The converted string
	 */
	public static String bytesToHexString(byte[] bytes) {

		return bytesToHexString(bytes, 0, bytes.length);
	}

	/**
	 * Converts from index start to start+length of the specified byte array to
	 * a string.
	 * 
	 * @param bytes
	 * @return The converted string
	 */
	public static String bytesToHexString(byte[] bytes, int start, int length) {
		String ret = "";

		for (int i = start; i < start + length; i++) {
			ret += byteToHexString(bytes[i]);
		}

		return ret;
	}

	/**
	 * Checks the passed val for the limits given by byteSize and throws an
	 * {@link IllegalArgumentException} if val exceeds these limits
	 * 
	 * @param array
	 * @param start
	 * @param byteSize
	 * @param val
	 * @return the index for the next byte to be inserted into
	 */
	public static int insLittleEndian(byte[] array, int start, int byteSize, long val) {
		// the largest value byteSize bytes hold
		double maxValue = Math.pow(256.0, byteSize) - 1;

		if (val > maxValue)
			throw new IllegalArgumentException(val + " exceeds the limit of a " + byteSize + " byte little endian (max: "
					+ maxValue + ")");
		if (val < 0)
			throw new IllegalArgumentException(val + " exceeds the limit of a " + byteSize + " byte little endian (min: 0");

		// Least significant byte first: 0x1234 in two bytes gives 0x34, 0x12.
		for (int i = 0; i < byteSize; i++) {
			byte b = (byte) ((val >> i * 8) & 0xFF);
			array[start + i] = b;
		}

		return start + byteSize;
	}

	/**
	 * Reads a little endian from the passed byte array <code>array[]</code>
	 * beginning from start byte, with length length.
	 * 
	 * @param array
	 * @param start
	 * @param length
	 * @return the read integer in little endian order
	 */
	public static int parseLittleEndian(byte[] array, int start, int length) {
		if (length > 4)
			throw new IllegalArgumentException("Little endian with more than 4 bytes is not implemented!");

		int l = 0;
		for (int i = 0; i < length; i++) {
			// Each byte is masked to 0..255 before shifting, so a 4 byte value with the top bit
			// set comes out negative.
			l |= (array[start + i] & 0xFF) << (i * 8);
		}

		return l;
	}

	/**
	 * Formats the bytes as lowercase hex, with a space after every four
	 * bytes.
	 * 
	 * @param bytes
	 * @return the formatted string
	 */
	public static String bytesToiOSByteString(byte[] bytes) {
		String ret = "";
		for (int i = 0; i < bytes.length; i++) {
			ret += byteToHexString(bytes[i]);

			// A space follows every fourth byte, including after the last group.
			if (((i + 1) % 4) == 0)
				ret += " ";
		}

		return ret.toLowerCase();
	}

	public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
		for (int i = 0; i < length; i++) {
			dst[dstPos + i] = src[srcPos + i];
		}
	}
	
	/**
	 * Convenience method to copy ints to bytes
	 * 
	 * @param src
	 * @param srcPos
	 * @param dst
	 * @param dstPos
	 * @param length
	 */
	public static void arraycopy(int[] src, int srcPos, byte[] dst, int dstPos, int length) {
		for (int i = 0; i < length; i++) {
			dst[dstPos + i] = (byte)src[srcPos + i];
		}
	}
}
