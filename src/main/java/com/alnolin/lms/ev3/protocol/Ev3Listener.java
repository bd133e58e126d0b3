/*
 * Receives each parsed frame and each read error from the receiver thread.
 */
package com.alnolin.lms.ev3.protocol;

/**
 * Receives parsed messages and errors from an Ev3Receiver.
 */

public interface Ev3Listener {
	public void onMessage(Ev3Message message);
	public void onError(ErrorCode error, String msg);
}
