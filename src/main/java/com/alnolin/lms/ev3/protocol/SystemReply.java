/*
 * Wraps the bytes of one system-command reply. The constructor builds an EV3SystemCommandReply
 * over the same array, and every getter passes straight to it, whether it reads list-files,
 * continue-list or begin-download fields. The two copy methods write payload into the caller's
 * array from startIndex and return whatever the delegate returns.
 */
package com.alnolin.lms.ev3.protocol;

import com.alnolin.lms.ev3.comm.EV3SystemCommandReply;

/**
 * A system command reply as received by Ev3Receiver; the fields are read by comm's
 * EV3SystemCommandReply over the same bytes.
 */
public class SystemReply extends Ev3Message {
	private final EV3SystemCommandReply reply;

	public SystemReply(byte[] rawMessage) {
		super(rawMessage);
		reply = new EV3SystemCommandReply(rawMessage);
	}

	/** Total size of a file listing; negative when there is none. */
	public int getFileSize() {
		return reply.getListFilesReplyFilesize();
	}

	public byte getListHandle() {
		return reply.getListFilesReplyHandle();
	}

	public int getDataLength() {
		return reply.getListFilesReplyPayloadSize();
	}

	public int copyListData(byte[] destination, int startIndex) {
		return reply.insListFilesReplyPayload(destination, startIndex);
	}

	public int copyContinueData(byte[] destination, int startIndex) {
		return reply.insContinueListFilesReplyPayload(destination, startIndex);
	}

	public byte getDownloadHandle() {
		return reply.getBeginDownloadReplyHandle();
	}
}
