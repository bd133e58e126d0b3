/*
 * Frame parser stage: length low byte, then high byte, then body.
 */
package com.alnolin.lms.ev3.protocol;

/** Receive state machine */
enum ReceiveState {
	LENGTH_LSB,
	LENGTH_MSB,
	PAYLOAD
}
