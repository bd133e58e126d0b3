package com.alnolin.lms.ev3.retail.pbrick;

/**
 * Holds the integer result code a connection attempt reports on success; zero means success.
 */
public class ConnectionReturnValues {
    /**
     * Connection took place successfully.
     */
    public static final int SUCCESS = 0;
}
