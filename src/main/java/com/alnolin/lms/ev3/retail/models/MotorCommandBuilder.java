/*
 * Builds motor command byte arrays from two fixed templates. The shorter template takes a sequence
 * number and an output mask. The longer one also takes a power value.
 */
package com.alnolin.lms.ev3.retail.models;

/**
 * Helper methods for building motor command messages for use on the EV3
 *
 */
public class MotorCommandBuilder {
	
	private static final byte[] extendedTemplate = {0x1c, 0x0, 0x0, 0x0, 0x0, 0x4, 0x4, 0x30, (byte)0x81, 
												   0x0, 0x40, 0x7e, 0x1, 0x0, 0x1, 0x1, 0x40,
												   0x30, (byte)0x81, 0x0, 0x40, 0x7e, 0x1, 0x0, 0x2,
												   0x1, 0x40, (byte)0x81, 0x1, 0x60};
	
	private static final byte[] basicTemplate = {0xf, 0x0, 0x0, 0x0, (byte)0x80, 0x0, 0x4, 0x30, 
												(byte)0x81, 0x0, 0x40, 0x7e, 0x1, 0x0, 0x0, 0x1,
												0x40};
	
	public static byte[] buildCommand(int sequence, int outputMask) {
		byte[] basicTemplateClone = basicTemplate.clone();
		basicTemplateClone[2] = (byte)(sequence & 0xff);
		basicTemplateClone[3] = (byte)((sequence >> 8)  & 0xff);
		// Only the low 8 bits of outputMask are kept.
		basicTemplateClone[9] = (byte)(outputMask & 0xff);
		return basicTemplateClone;
	}
	
	public static byte[] buildCommand(int sequence, int outputMask, int power) {
		byte[] extendedTemplateClone = extendedTemplate.clone();
		extendedTemplateClone[2] = (byte)(sequence & 0xff);
		extendedTemplateClone[3] = (byte)((sequence >> 8)  & 0xff);
		extendedTemplateClone[9] = (byte)(outputMask & 0xff);
		// Power is masked to one byte, so negative values keep their two's-complement form; for
		// example, -50 becomes 206, which is stored as the byte -50.
		extendedTemplateClone[19] = (byte)(power & 0xff);
		return extendedTemplateClone;
	}
}
