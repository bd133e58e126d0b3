/*
 * Lists the three failure kinds the receiver reports to its listeners.
 */
package com.alnolin.lms.ev3.protocol;

/**
 * Errors reported by the receiver.
 */
public enum ErrorCode {
    END_OF_STREAM, IO_EXCEPTION, ZERO_LENGTH_MESSAGE
}
