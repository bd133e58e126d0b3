/*
 * Wraps one raw frame and decodes its fixed header by offset. Bytes 0 to 1 hold the length, bytes
 * 2 to 3 the little-endian sequence number, byte 4 the type, and the payload starts at byte 5.
 * Subclasses add decoding for their payload.
 */
package com.alnolin.lms.ev3.protocol;

import com.alnolin.lms.ev3.comm.EV3CommUtils;

/**
 * Represents an EV3 communication protocol message.
 * This is the generic base class for messages, message creation
 * is responsibility of the receiver.
 *
 * At this level we can only decode the standard EV3 header.
 */
public class Ev3Message {
	/** Raw message bytes, including length */
    protected byte[] raw;

    public Ev3Message(byte[] rawMessage) {
    	raw = rawMessage;
    }
    
    /**
     * Byte values compared against header byte 4. The first two are also written by send to decide
     * whether to register a wait.
     */
    public static final byte DIRECT_COMMAND_REPLY= (byte) 0x00;
    public static final byte SYSTEM_COMMAND_REPLY= (byte) 0x01;
    public static final byte DIRECT_REPLY= (byte) 0x02;
    public static final byte SYSTEM_REPLY= (byte) 0x03;
    public static final byte DIRECT_REPLY_ERROR= (byte) 0x04;
    public static final byte SYSTEM_REPLY_ERROR= (byte) 0x05;
    public static final byte DIRECT_COMMAND_NO_REPLY= (byte) 0x80;
    public static final byte SYSTEM_COMMAND_NO_REPLY= (byte) 0x81;
    
    
    private static String describeType(byte type) {
    	// Because byte is signed, unknown types print as negative numbers. For example, 0x90
    	// prints as UNKNOWN(-112).
    	String desc = "UNKNOWN(" + type + ")";
    	switch (type) {
		case DIRECT_COMMAND_REPLY:
			desc = "DIRECT_COMMAND_REPLY";
			break;
		case SYSTEM_COMMAND_REPLY:
			desc = "SYSTEM_COMMAND_REPLY";
			break;
		case DIRECT_REPLY:
			desc = "DIRECT_REPLY";
			break;
		case SYSTEM_REPLY:
			desc = "SYSTEM_REPLY";
			break;
		case DIRECT_REPLY_ERROR:
			desc = "DIRECT_REPLY_ERROR";
			break;
		case SYSTEM_REPLY_ERROR:
			desc = "SYSTEM_REPLY_ERROR";
			break;
		case DIRECT_COMMAND_NO_REPLY:
			desc = "DIRECT_COMMAND_NO_REPLY";
			break;
		case SYSTEM_COMMAND_NO_REPLY:
			desc = "SYSTEM_COMMAND_NO_REPLY";
			break;
		}
    	return desc;
    }
    
    public int getSeqNr() {
    	return EV3CommUtils.parseLittleEndian(raw, 2, 2);
    }
    
    public byte[] getPayload(int offset, int size) {
    	int length = size;
    	byte[] data = new byte[length];
        // offset counts from the payload start, so getPayload(1, 2) copies raw bytes 6 and 7.
        System.arraycopy(raw, offset+5, data, 0, data.length);
    	return data;
    }
    
    public byte getType() {
    	return raw[4];
    }
    
	public byte[] getBytes() {
		// Returns the backing array itself, not a copy.
		return raw;
	}
	
	@Override
	public String toString() {
		return describeType(this.getType()) + " " + "seqNr: " +
		getSeqNr() + " payload: " +
		EV3CommUtils.bytesToHexString(raw, 5, raw.length-5);
	}
}
