/*
 * Wraps one frame laid out as a two-byte little-endian length, a two-byte sequence number, one
 * type byte and then the payload. The getters read header fields at fixed indices. The payload
 * methods shift each index past the five header bytes, so payload index 0 is frame byte 5.
 * EV3CommReceiver builds these objects from frames it has assembled.
 */
package com.alnolin.lms.ev3.comm;

public class EV3CommMessage {

    public static final byte DIRECT_COMMAND_REPLY = 0x00;
    public static final byte SYSTEM_COMMAND_REPLY = 0x01;
    public static final byte DIRECT_REPLY = 0x02;
    public static final byte SYSTEM_REPLY = 0x03;
    public static final byte DIRECT_REPLY_ERROR = 0x04;
    public static final byte SYSTEM_REPLY_ERROR = 0x05;
    public static final byte DIRECT_COMMAND_NO_REPLY = (byte) 0x80;
    public static final byte SYSTEM_COMMAND_NO_REPLY = (byte) 0x81;
    
    protected static final int INDEX_LENGTH_LSB = 0;
    protected static final int INDEX_LENGTH_MSB = 1;
    protected static final int INDEX_SEQ_LSB = 2;
    protected static final int INDEX_SEQ_MSB = 3;
    protected static final int INDEX_TYPE = 4;
    /**
     * Payload offsets are relative to this index. A frame shorter than five bytes has no type
     * byte, which is why the receiver drops such frames.
     */
    protected static final int INDEX_GENERAL_PAYLOAD_START = 5;
    
    /**
     * Holds the whole frame, including the length bytes, as it was passed in, without a copy.
     */
    protected byte[] data;
    
    public EV3CommMessage(byte[] data) {
        this.data = data;
    }
    
    public int getSeqNr() {
        return EV3CommUtils.parseLittleEndian(data, INDEX_SEQ_LSB, 2);
    }
    
    public byte getType() {
        return data[INDEX_TYPE];
    }
    
    /**
     * Counts every byte after the header. For example, a 7-byte frame has a 2-byte payload.
     */
    public int getPayloadSize() {
        return data.length - INDEX_GENERAL_PAYLOAD_START;
    }
    
    public byte getGeneralPayloadByte(int index) {
        return data[index+INDEX_GENERAL_PAYLOAD_START];
    }

    public byte[] getGeneralPayload() {
        return getPayload(0, data.length - INDEX_GENERAL_PAYLOAD_START);
    }
    
    /**
     * startIndex is relative to the payload. A start or length that falls outside the array makes
     * arraycopy throw.
     */
    public byte[] getPayload(int startIndex, int length) {
        byte[] ret = new byte[length];
        System.arraycopy(data, startIndex + INDEX_GENERAL_PAYLOAD_START, ret, 0, ret.length);
        return ret;
    }

    public void copyPayloadInto(int startIndex, byte[] dest, int destIndex, int length) {
        System.arraycopy(data, startIndex + INDEX_GENERAL_PAYLOAD_START, dest, destIndex, length);
    }
    
    /**
     * Returns the backing array itself, so any change made through it alters this message.
     */
    public byte[] getBytes() {
        return data;
    }
    
    @Override
    public String toString() {
        return getTypeText(getType()) + " seqNr: " + getSeqNr() + 
               " payload: " + EV3CommUtils.bytesToHexString(data, INDEX_GENERAL_PAYLOAD_START, data.length-INDEX_GENERAL_PAYLOAD_START);
    }

    private static String getTypeText(byte type) {
        String typeText;
        switch (type) {
            case DIRECT_COMMAND_REPLY: typeText = "DIRECT_COMMAND_REPLY"; break;
            case SYSTEM_COMMAND_REPLY: typeText = "SYSTEM_COMMAND_REPLY"; break;
            case DIRECT_REPLY: typeText = "DIRECT_REPLY"; break;
            case SYSTEM_REPLY: typeText = "SYSTEM_REPLY"; break;
            case DIRECT_REPLY_ERROR: typeText = "DIRECT_REPLY_ERROR"; break;
            case SYSTEM_REPLY_ERROR: typeText = "SYSTEM_REPLY_ERROR"; break;
            case DIRECT_COMMAND_NO_REPLY: typeText = "DIRECT_COMMAND_NO_REPLY"; break;
            case SYSTEM_COMMAND_NO_REPLY: typeText = "SYSTEM_COMMAND_NO_REPLY"; break;
            // A type byte not listed here prints as its signed decimal value. For example, 0x90
            // prints as UNKNOWN(-112).
            default: typeText = "UNKNOWN(" + type + ")"; break;
        }
        return typeText;
    }

}
