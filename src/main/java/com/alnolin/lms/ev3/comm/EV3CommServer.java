/*
 * Sends framed commands to an EV3 brick and matches each reply, read by a background
 * EV3CommReceiver, to the caller waiting for it by sequence number. startEV3Server must run first:
 * it builds the receiver, the inbox and callback lists and resets the counter that the other
 * methods depend on. A caller takes a number from getSeqNr, builds a frame with it, writes it with
 * sendData, then blocks in getResponse until deliverResponse, reached through receiverCallback,
 * fills the matching ReplyInbox. File download, upload and listing chain several such exchanges in
 * order, and getInstance hands out one shared server.
 */
package com.alnolin.lms.ev3.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Handles the actual communication with the EV3 brick over the input and
 * output streams of an {@link EV3Connection}.
 * 
 * Reads and writes {@link EV3CommMessage}s.
 */
public class EV3CommServer implements EV3CommLogger {
	// Identifier for Logs used by this class
	public static final String TAG = "EV3Server";

	private EV3Connection con;

	private EV3CommReceiver receiver;
	private int sequenceNumber;
	private OutputStream os;

	private ArrayList<ReplyInbox> ResponseInboxes;
	private ArrayList<ReceiveCallback> receiveCallbacks;
	private OnConnectionErrorListener mOnConnectionErrorListener;

	/**
	 * Routes receiver events: errors go to the listener if one is set, and every decoded message
	 * goes to deliverResponse.
	 */
	private EV3CommReceiver.EV3CommReceiverCallback receiverCallback = new EV3CommReceiver.EV3CommReceiverCallback() {
		public void connectionError(EV3CommReceiver.EV3CommReceiverError err, String description) {
			if (mOnConnectionErrorListener != null)
				mOnConnectionErrorListener.onConnectionError(err, description);
		}

		public void messageReceived(EV3CommMessage msg) {
			deliverResponse(msg);
		}
	};

	
	/**
	 * Stays null until setLogger is called; debug and error drop messages while it is null.
	 */
	private EV3CommLogger log = null;
	
	private static EV3CommServer singletonEV3Server;

	/**
	 * Synchronized on the class, so concurrent first calls still create only one server.
	 */
	public static synchronized EV3CommServer getInstance(){
		if(singletonEV3Server == null){
			singletonEV3Server = new EV3CommServer();
		}
		return singletonEV3Server;
	}
	
	/**
	 * Fields stay null until startEV3Server, which is why isConnected checks con for null.
	 */
	private EV3CommServer(){
		
	}
	
	/**
	 * Starts the server on the provided {@link EV3Connection}
	 * 
	 * @param con
	 */
	public void startEV3Server(EV3Connection con) throws IllegalArgumentException {
		this.con = con;

		// Each call builds a new receiver and fresh lists, so inboxes and callbacks from an
		// earlier start are dropped and numbering restarts at 0.
		receiver = new EV3CommReceiver(con.getInputStream(), receiverCallback, this);
		os = con.getOutputStream();
		ResponseInboxes = new ArrayList<ReplyInbox>();
		receiveCallbacks = new ArrayList<ReceiveCallback>();
		sequenceNumber = 0;

		// Started last: deliverResponse locks ResponseInboxes and receiveCallbacks, which must
		// exist before any message can arrive.
		receiver.start();
	}

	public void setLogger(EV3CommLogger logger) {
		this.log = logger;
	}

	public boolean isConnected(){
		return (con==null?false:con.isConnected());
	}
	
	public void disconnect(){
		// Needs startEV3Server to have run; receiver and con are null before it.
		receiver.stop();
		con.disconnect();
	}
	
	public void addReceiverCallback(ReceiveCallback rc) {
		// Locks the list itself, the same lock deliverResponse holds while copying it.
		synchronized (receiveCallbacks) {
			receiveCallbacks.add(rc);
		}
	}

	public void removeReceiverCallback(ReceiveCallback rc) {
		synchronized (receiveCallbacks) {
			receiveCallbacks.remove(rc);
		}
	}

	public void clearReceiverCallbacks() {
		synchronized (receiveCallbacks) {
			receiveCallbacks.clear();
		}
	}

	public void setOnConnectionErrorListener(OnConnectionErrorListener onConnectionErrorListener) {
		mOnConnectionErrorListener = onConnectionErrorListener;
	}

	/**
	 * A frame asking for a reply has its inbox registered before it is sent, so the reply is kept
	 * until getResponse collects it.
	 */
	public synchronized void sendData(byte[] buffer) throws IOException {
		d("Sending: " + EV3CommUtils.bytesToHexString(buffer));
		// Byte 4 holds the command type; only reply-requesting types get an inbox, keyed by the
		// little-endian number in bytes 2 and 3 (for example 0x05, 0x01 gives 261).
		if (buffer[4] == EV3CommMessage.DIRECT_COMMAND_REPLY || buffer[4] == EV3CommMessage.SYSTEM_COMMAND_REPLY) {
			int seqNr = EV3CommUtils.parseLittleEndian(buffer, 2, 2);
			synchronized (ResponseInboxes) {
				// an inbox left from the last use of this number was never read
				for (Iterator<ReplyInbox> it = ResponseInboxes.iterator(); it.hasNext();) {
					if (it.next().seqNr == seqNr)
						it.remove();
				}
				ResponseInboxes.add(new ReplyInbox(seqNr));
			}
		}

		// Runs inside this synchronized method, so frames from different threads are never
		// interleaved on the stream.
		os.write(buffer);
		os.flush();
	}

	public void sendMessage(EV3CommMessage m) throws IOException {
		sendData(m.getBytes());
	}

	/**
	 * Returns the value before incrementing; the counter is ANDed with SEQUENCE_NUMBER_MASK so it
	 * never holds bits outside the mask.
	 */
	public synchronized int getSeqNr() {
		int ret = sequenceNumber;
		sequenceNumber++;
		sequenceNumber &= EV3CommConstants.SEQUENCE_NUMBER_MASK;
		return ret;
	}

	/**
	 * Synchronized on the server like sendData and getSeqNr, so while one caller waits here, other
	 * threads block on those methods; the wait itself has no timeout.
	 */
	public synchronized EV3CommMessage getResponse(int valSeqNr) throws InterruptedException {
		ReplyInbox inbox = null;
		synchronized (ResponseInboxes) {
			// sendData registered it when the frame asked for a reply
			for (ReplyInbox r : ResponseInboxes) {
				if (r.seqNr == valSeqNr) {
					inbox = r;
					break;
				}
			}
			// A frame sent without a reply flag, or a number never sent, gets a new inbox here and
			// waits for any message carrying that number.
			if (inbox == null) {
				inbox = new ReplyInbox(valSeqNr);
				ResponseInboxes.add(inbox);
			}
		}

		// An interrupt ends the wait; the inbox is still removed below before the exception is
		// rethrown.
		InterruptedException e = null;
		synchronized (inbox) {
			while (!inbox.done && (e == null)) {
				try {
					inbox.wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					e = ie;
				}
			}
		}
		synchronized (ResponseInboxes) {
			// Once removed, a later message with this number finds no inbox and reaches only the
			// callbacks.
			ResponseInboxes.remove(inbox);
		}

		if (e != null)
			throw e;

		return inbox.getMessage();
	}

	/**
	 * Only the first inbox with a matching number is filled; setting done and notifying under the
	 * inbox lock lets getResponse's loop see the change.
	 */
	private void deliverResponse(EV3CommMessage msg) {
		ReplyInbox inbox = null;
		int seqNr = msg.getSeqNr();
		synchronized (ResponseInboxes) {
			for (ReplyInbox r : ResponseInboxes) {
				if (r.seqNr == seqNr) {
					inbox = r;
					break;
				}
			}
		}

		if (inbox != null) {
			synchronized (inbox) {
				inbox.setMessage(msg);
				inbox.done = true;
				inbox.notifyAll();
			}
		}

		// Every received message also goes to all callbacks, whether or not an inbox matched. A
		// copy of the list is taken under its lock, so callbacks may change while messages arrive.
		ArrayList<ReceiveCallback> callbacks;
		synchronized (receiveCallbacks) {
			callbacks = new ArrayList<ReceiveCallback>(receiveCallbacks);
		}
		for (ReceiveCallback rc : callbacks) {
			rc.messageReceived(msg);
		}
	}

	/**
	 * Three phases in order: beginDownload yields a handle, then chunks of at most 1017 bytes each
	 * wait for their reply, then the handle is closed. A 2500-byte file goes as 1017, 1017 and 466
	 * bytes; an empty file still sends one zero-length chunk because the loop is do-while. The
	 * close reply is only logged.
	 */
	public void downloadFile(byte[] fileData, String filePath) throws IOException, InterruptedException {
		long timeStamp = System.currentTimeMillis();

		d("Filedownload begin " + filePath + " (" + fileData.length + " bytes)");

		// Open the filehandle for download
		byte[] data;
		EV3CommMessage msg;
		EV3SystemCommandReply reply = null;
		{
			// Sends beginDownload once; any reply but type 3 ends the download with an IOException.
			int seqNr = getSeqNr();
			data = EV3SystemCommand.beginDownload(seqNr, fileData.length, filePath);
			sendData(data);

			msg = getResponse(seqNr);
			d("Filedownload response#: " + msg);

			if (msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
				reply = (EV3SystemCommandReply) msg;
			} else {
				d("Filedownload begin failed!");
				throw new IOException("Filedownload begin failed: " + msg);
			}
		}
		// This handle is used by every chunk and by the close.
		byte handle = reply.getBeginDownloadReplyHandle();
		d("Filedownload using handle: " + handle);

		{
			int dataIndex = 0;
			do {
				int seqNr = getSeqNr();
				int messagePayloadSize = fileData.length - dataIndex;
				// The maximum payload size is 1017 bytes. So, if the message
				// data
				// is bigger, we'll split the data up in separate payloads.
				if (messagePayloadSize > 1017)
					messagePayloadSize = 1017;

				d("Filedownload sending continueDownload with " + messagePayloadSize + "bytes");
				data = EV3SystemCommand.continueDownload(seqNr, handle, fileData, dataIndex, messagePayloadSize, true);
				sendData(data);
				// Advanced before the reply is checked; the loop exits once all bytes are sent.
				dataIndex += messagePayloadSize;

				msg = getResponse(seqNr);
				d("Filedownload response#: " + msg);
				// A failed chunk is logged and ends the download with an IOException.
				if (msg.getType() != EV3CommMessage.SYSTEM_REPLY) {
					d("Filedownload error!");
					throw new IOException("Filedownload error for " + filePath);
				}
			} while (dataIndex < fileData.length);
		}

		// Close the filehandle from download
		{
			d("Filedownload closing handle " + handle);

			int seqNr = getSeqNr();
			data = EV3SystemCommand.closeFileHandle(seqNr, handle, null, true);
			sendData(data);

			msg = getResponse(seqNr);
			d("Filedownload Filehandle close respons#: " + msg);
		}

		d("Filedownload completed in " + (System.currentTimeMillis() - timeStamp) + "ms with " + fileData.length
				+ " bytes");
	}

	/**
	 * Closes handle 0, begins an upload asking for 1000 bytes, sizes the buffer from the reported
	 * file size, then fills it with continueUpload replies and closes the last handle. An
	 * IOException makes it return null; InterruptedException propagates.
	 */
	public byte[] uploadFile(String filePath) throws InterruptedException {
		long timeStamp = System.currentTimeMillis();

		d("Fileupload begin " + filePath);

		byte handle = 0;
		byte[] fileData = null;
		try {
			// Make sure the file is closed
			{
				d("Fileupload closing handle " + handle);

				int seqNr = getSeqNr();
				sendData(EV3SystemCommand.closeFileHandle(seqNr, handle, null, true));

				EV3CommMessage msg = getResponse(seqNr);
				d("Fileupload Filehandle close respons#: " + msg);
			}

			// Start upload
			{
				int fileDataIndex = 0;

				int seqNr = getSeqNr();
				sendData(EV3SystemCommand.beginUpload(seqNr, 1000, filePath));

				EV3CommMessage msg = getResponse(seqNr);

				if (msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
					EV3SystemCommandReply reply = (EV3SystemCommandReply) msg;
					// The begin reply carries the total size and the first payload, copied in at
					// index 0.
					fileData = new byte[reply.getBeginUploadReplyFilesize()];

					fileDataIndex = reply.insBeginUploadReplyPayload(fileData, fileDataIndex);
					handle = reply.getBeginUploadReplyHandle();

					while (fileDataIndex < fileData.length) {
						seqNr = getSeqNr();
						sendData(EV3SystemCommand.continueUpload(seqNr, handle, 1000));

						msg = getResponse(seqNr);
						if (msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
							reply = (EV3SystemCommandReply) msg;
							// A payload that would pass the end is cut to what remains: size 2500,
							// index 2000 and payload 1000 copy only 500 bytes.
							if (reply.getContinueUploadReplyPayloadSize() + fileDataIndex <= fileData.length) {
								fileDataIndex = reply.insContinueUploadReplyPayload(fileData, fileDataIndex);
							} else {
								fileDataIndex = reply.insContinueUploadReplyPayload(fileData, fileDataIndex, fileData.length
										- fileDataIndex);
							}
							// The handle from each reply is used for the next request and for the
							// final close.
							handle = reply.getContinueUploadReplyHandle();
						} else
							break;
					}
				}
			}
			System.out.println("FILE: "+EV3CommUtils.bytesToHexString(fileData));

			// Make sure the file is closed
			{
				d("Fileupload closing handle " + handle);

				int seqNr = getSeqNr();
				EV3CommMessage msg;
				sendData(EV3SystemCommand.closeFileHandle(seqNr, handle, null, true));

				msg = getResponse(seqNr);
				d("Fileupload Filehandle close respons#: " + msg);
			}

			d("Filedownload completed in " + (System.currentTimeMillis() - timeStamp) + "ms");

		} catch (IOException e) {
			e.printStackTrace();
			d("Filedownload failed in " + (System.currentTimeMillis() - timeStamp) + "ms with "
					+ (fileData == null ? 0 : fileData.length) + " bytes");
			fileData = null;
		}
		return fileData;
	}

	/**
	 * Asks for up to 65524 bytes of listing, then continues in 1016-byte requests with the
	 * returned handle. Returns null when the first reply is not a system reply or when the listing
	 * ends short of the reported size.
	 */
	public ArrayList<EV3FileListElement> listFiles(String path) throws IOException, InterruptedException {
		int seqNr = getSeqNr();
		byte[] cmd = EV3SystemCommand.listFiles(seqNr, path, 65524);
		sendData(cmd);

		EV3CommMessage msg = getResponse(seqNr);
		if (msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
			EV3SystemCommandReply reply = (EV3SystemCommandReply) msg;
			int length = reply.getListFilesReplyFilesize();
			byte[] list = new byte[length];

			byte handle = reply.getListFilesReplyHandle();

			int availableListData = reply.getListFilesReplyPayloadSize();

			d("Received data " + availableListData + " / " + length + ", handle = " + handle);

			int listIndex = 0;
			listIndex = reply.insListFilesReplyPayload(list, listIndex);

			while (listIndex < list.length) {
				seqNr = getSeqNr();
				cmd = EV3SystemCommand.continueListFiles(seqNr, handle, 1016);
				sendData(cmd);

				msg = getResponse(seqNr);
				if (msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
					reply = (EV3SystemCommandReply) msg;
					listIndex = reply.insContinueListFilesReplyPayload(list, listIndex);
				} else {
					break;
				}
			}

			// Parsed only when exactly the reported number of bytes arrived.
			if (listIndex == list.length) {
				ArrayList<EV3FileListElement> aList = new ArrayList<EV3FileListElement>();

				int startIndex = 0;
				for (int readIndex = 0; readIndex < list.length; readIndex++) {
					// Each entry ends with a newline; one ending in '/' is a folder stored with
					// size -1 and no checksum.
					if (list[readIndex] == '\n') {
						if (list[readIndex - 1] == '/') {
							aList.add(new EV3FileListElement(new String(list, startIndex, readIndex - startIndex), -1, null));
						} else {
							// File lines have a fixed layout: 32 checksum characters, a separator,
							// 8 hex size characters at offset 33, and the name from offset 42;
							// size "00000400" parses to 1024.
							String name = new String(list, startIndex + 42, readIndex - (startIndex + 42));
							String md5 = new String(list, startIndex, 32);
							int size = Integer.parseInt(new String(list, startIndex + 33, 8), 16);

							aList.add(new EV3FileListElement(name, size, md5));
						}
						startIndex = readIndex + 1;
					}
				}
				
				// Orders folders before files, each group by name, as compareTo defines.
				Collections.sort(aList);

				return aList;
			}
		}
		return null;
	}

	/**
	 * Does not call getResponse, so any reply reaches only the callbacks and an inbox that nothing
	 * reads.
	 */
	public void createDir(String path, boolean reply) throws IOException {
		int seqNr = getSeqNr();
		byte[] cmd = EV3SystemCommand.createDir(seqNr, path, reply);
		sendData(cmd);
	}

	public void deleteFile(String path, boolean reply) throws IOException {
		int seqNr = getSeqNr();
		byte[] cmd = EV3SystemCommand.deleteFile(seqNr, path, reply);
		sendData(cmd);
	}

	public void writeMailbox(String name, byte[] data, boolean reply) throws IOException, InterruptedException {
		int seqNr = getSeqNr();
		byte[] cmd = EV3SystemCommand.writeMailbox(seqNr, name, data, reply);
		sendData(cmd);

		// Waits only when a reply was requested, and only logs it.
		if (reply) {
			EV3CommMessage msg = getResponse(seqNr);
			d("writeMailbox response: " + msg);
		}
	}

	public void startProgram(String path, boolean reply) throws IOException, InterruptedException {
		int seqNr = getSeqNr();
		byte[] cmd = EV3DirectCommand.startProgram(seqNr, path, reply);
		sendData(cmd);

		if (reply) {
			getResponse(seqNr);
		}
	}

	/**
	 * Sends without asking for a reply.
	 */
	public void startProgram(String path) throws IOException, InterruptedException {
		startProgram(path, false);
	}

	public void stopProgram(boolean reply) throws IOException, InterruptedException {
		int seqNr = getSeqNr();
		byte[] cmd = EV3DirectCommand.stopProgram(seqNr, reply);
		sendData(cmd);

		if (reply) {
			getResponse(seqNr);
		}
	}

	public void stopProgram() throws IOException, InterruptedException {
		stopProgram(false);
	}

	public void playSoundFile(String path, int volume, boolean reply) throws IOException {
		int seqNr = getSeqNr();

		// Drops a trailing ".rsf": "sounds/beep.rsf" becomes "sounds/beep"; the call does not wait
		// for any reply.
		if (path.endsWith(".rsf"))
			path = path.substring(0, path.length() - 4);

		byte[] bytes = EV3DirectCommand.playSoundFile(seqNr, path, volume, reply);

		sendData(bytes);
	}

	/**
	 * Tags every message from this class with TAG.
	 */
	private void d(String s) {
		debug(TAG, s);
	}

	public void debug(String tag, String s) {
		if (log != null) {
			log.debug(tag, s);
		}

	}

	public void error(String tag, String s) {
		if (log != null) {
			log.error(tag, s);
		}

	}

	/**
	 * One per outstanding sequence number; deliverResponse writes msg and done under the inbox
	 * lock, and getResponse reads them after its wait loop.
	 */
	private class ReplyInbox {
		private EV3CommMessage msg = null;
		private int seqNr;
		private boolean done;

		public ReplyInbox(int valSeqNr) {
			seqNr = valSeqNr;
			done = false;
		}

		public void setMessage(EV3CommMessage valMsg) {
			msg = valMsg;
		}

		public EV3CommMessage getMessage() {
			return msg;
		}
	}

	public interface ReceiveCallback {
		void messageReceived(EV3CommMessage msg);
	}

	public interface OnConnectionErrorListener {
		void onConnectionError(EV3CommReceiver.EV3CommReceiverError err, String description);
	}

	/**
	 * A listFiles entry: folders carry size -1 and a null checksum. isFolder treats any size of 0
	 * or less as a folder, so a zero-byte file also counts as one. compareTo puts folders first,
	 * then orders each group by String name order.
	 */
	public class EV3FileListElement implements Comparable<EV3FileListElement> {
		private String name;
		private String md5Checksum;
		private int size;

		public EV3FileListElement(String valName, int valSize, String valMD5Chksm) {
			name = valName;
			size = valSize;
			md5Checksum = valMD5Chksm;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return <code>true</code> if the current designated object is a
		 *         folder, otherwise <code>false</code>
		 */
		public boolean isFolder() {
			return size <= 0;
		}

		public boolean isFile() {
			return size > 0;
		}

		public String getMD5Checksum() {
			return md5Checksum;
		}

		public int getSize() {
			return size;
		}

		public int compareTo(EV3FileListElement another) {
			if (isFolder() == another.isFolder()) {
				return getName().compareTo(another.getName());
			} else {
				if (isFile() && another.isFolder())
					return 1;
				else
					return -1;
			}
		}

		public String toString() {
			if (isFolder())
				return "dir  " + getName();
			else
				return "file " + getName() + " " + getSize() + "bytes " + getMD5Checksum();
		}
	}

	/**
	 * Always throws, so cloning cannot make a second server.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
