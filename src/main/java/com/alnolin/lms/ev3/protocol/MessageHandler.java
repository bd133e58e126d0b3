/*
 * Receives every incoming message, as well as replies that a caller awaits.
 */
package com.alnolin.lms.ev3.protocol;

/**
 * Assigned to consume incoming messages. 
 */
public interface MessageHandler {
	public void messageReceived(Ev3Message message);
}
