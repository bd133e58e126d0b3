package com.alnolin.lms.ev3.retail.bluetooth;

/** Thrown when pairing cannot be done inside the app. */
@SuppressWarnings("serial")
class PairingException extends Exception	{
	/**
	 * This is the manager that raised the exception.
	 */
	final PairingManager manager;
	
	public PairingException(PairingManager manager, String message, Throwable cause) {
		super(message, cause);
		this.manager = manager;
	}
}
