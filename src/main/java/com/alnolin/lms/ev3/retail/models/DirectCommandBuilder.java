/*
 * Builds command byte arrays by copying fixed templates and writing the caller's values into set
 * positions.
 */
package com.alnolin.lms.ev3.retail.models;

/**
 * Helper methods for building direct command messages for use on the EV3
 *
 */
public class DirectCommandBuilder {
	
	private static final byte[] shortTemplate = {0x8, 0x0, 0x0, 0x0, 0x0, 0x4, 0x4, (byte)0x81, 0x1, 0x60};
	
	private static final byte[] longTemplate = {0xf, 0x0, 0x0, 0x0, (byte)0x80, 0x0, 0x4, 0x30, 
												(byte)0x81, 0x0, 0x40, 0x7e, 0x1, 0x0, 0x0, 0x1,
												0x40};

	public static byte[] buildCommand(int sequence) {
		// The template is cloned so the shared static array is never changed between calls.
		byte[] shortTemplateClone = shortTemplate.clone();
		// The sequence goes into indices 2 and 3, low byte first, and bits above 16 are dropped;
		// for example, 0x1234 gives 0x34 then 0x12.
		shortTemplateClone[2] = (byte)(sequence & 0xff);
		shortTemplateClone[3] = (byte)((sequence >> 8)  & 0xff);
		return shortTemplateClone;
	}
	
	public static byte[] buildCommand(int sequence, int variableId) {
		byte[] longTemplateClone = longTemplate.clone();
		longTemplateClone[2] = (byte)(sequence & 0xff);
		longTemplateClone[3] = (byte)((sequence >> 8)  & 0xff);
		longTemplateClone[9] = (byte)(variableId & 0xff);
		return longTemplateClone;
	}
	
}
