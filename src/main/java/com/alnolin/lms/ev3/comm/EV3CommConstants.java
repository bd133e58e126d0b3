/*
 * Constants for the EV3 link: the MAC header and range values, a sequence-number mask and the
 * largest packet size.
 */
package com.alnolin.lms.ev3.comm;

public class EV3CommConstants {
    
    public final static String LEGO_MAC_HEADER = "001653";
    
    public final static String LEGO_MAC_NXT_MIN = "000000";
    
    public final static String LEGO_MAC_NXT_MAX = "3CFFFF";
    
    public final static int LEGO_MAC_NXT_MIN_INT = 0;
    
    public final static long LEGO_MAC_NXT_MAX_INT = 3997695;
    
    public final static String LEGO_MAC_EV3_MIN = "3D0000";
    
    public final static String LEGO_MAC_EV3_MAX = "79FFFF";
    
    public final static int LEGO_MAC_EV3_MIN_INT = 3997696;
    
    public final static int LEGO_MAC_EV3_MAX_INT = 7995391;
    
    /**
     * Keeps the low 16 bits of a sequence number, which matches the two-byte sequence field in
     * EV3CommMessage.
     */
    public final static int SEQUENCE_NUMBER_MASK = 65535;
    
    /**
     * Sets the size of EV3CommReceiver's raw read buffer, so one read returns at most 1024 bytes.
     */
    public final static int MAX_COMM_PACKAGESIZE = 1024;

}
