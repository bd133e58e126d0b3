package com.alnolin.lms.ev3.retail.models;

/**
 * Helper methods for building sound command messages for use on the EV3
 *
 */
public class SoundCommandBuilder {

	/**
	 * Bytes 2 and 3 take the sequence, byte 9 the volume and byte 19 the note, each as its low 8
	 * bits; the value 0x1c in byte 0 matches the 30-byte length less two.
	 */
	private static final byte[] extendedTemplate = {0x1c, 0x0, 0x0, 0x0, 0x0, 0x4, 0x4, 0x30, (byte)0x81, 
												   0x0, 0x40, 0x7e, 0x1, 0x0, 0xb, 0x1, 0x40,
												   0x30, (byte)0x81, 0x0, 0x40, 0x7e, 0x1, 0x0, 0xc,
												   0x1, 0x40, (byte)0x81, 0x1, 0x60};
	
	/**
	 * Byte 0, 0xf, equals this array's 17 bytes less two; only the volume goes into byte 9.
	 */
	private static final byte[] basicTemplate = {0xf, 0x0, 0x0, 0x0, (byte)0x80, 0x0, 0x4, 0x30, 
												 (byte)0x81, 0x0, 0x40, 0x7e, 0x1, 0x0, 0xa, 0x1,
												 0x40};
	
	/**
	 * Builds a byte array that's a sound command with a volume value.
	 * 
	 * @param sequence the message sequence number
	 * @param volume the volume value
	 * @return the byte array to send to the EV3 to control the sound
	 */
	public static byte[] buildCommand(int sequence, int volume) {
		byte[] basicTemplateClone = basicTemplate.clone();
		// Example: sequence 300 (0x012C) gives byte 2 = 0x2C and byte 3 = 0x01.
		basicTemplateClone[2] = (byte)(sequence & 0xff);
		basicTemplateClone[3] = (byte)((sequence >> 8)  & 0xff);
		basicTemplateClone[9] = (byte)(volume & 0xff);
		return basicTemplateClone;
	}
	
	/**
	 * Builds a byte array that's a sound command
	 * 
	 * @param sequence the message sequence number
	 * @param volume the volume value
	 * @param note the note value
	 * @return the byte array to send to the EV3 to control the sound
	 */
	public static byte[] buildCommand(int sequence, int volume, int note) {
		byte[] extendedTemplateClone = extendedTemplate.clone();
		extendedTemplateClone[2] = (byte)(sequence & 0xff);
		extendedTemplateClone[3] = (byte)((sequence >> 8)  & 0xff);
		extendedTemplateClone[9] = (byte) (volume & 0xff);
		extendedTemplateClone[19] = (byte) (note & 0xff);
		return extendedTemplateClone;
	}
}
