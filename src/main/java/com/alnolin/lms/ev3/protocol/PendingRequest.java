/*
 * Holds one caller's wait for a reply. dispatch or onError sets done, and may set the response,
 * under this object's monitor before notifying.
 */
package com.alnolin.lms.ev3.protocol;

/** Auxiliary class to await response for blocked sender side */
class PendingRequest {
	int seqNr;
	final Ev3Client owner;     
	private Ev3Message response;
	boolean done;
    
	public PendingRequest(Ev3Client owner, int seqNr) {
		this.owner = owner;
		response = null;
		this.seqNr = seqNr;
		done = false;
	}
	
	public Ev3Message getResponse() {
		return response;
	}
	
	public void setResponse(Ev3Message response) {
		this.response = response;
	}
}
