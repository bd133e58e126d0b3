/*
 * Drives one brick connection as a singleton. It wraps each command in a framed request with a
 * sequence number and sends it. Where a reply is needed, the calling thread blocks until the
 * receiver thread hands back the reply with that number. The pending map, keyed by sequence
 * number, is the rendezvous between the two threads. send registers a PendingRequest before
 * writing a reply-asking frame. dispatch, on the receiver thread, fills it in and wakes it.
 * awaitReply waits on it and then removes it. A receiver error wakes every waiter at once, and
 * awaitReply turns that into an exception. connect must run before any command, because it creates
 * the map, the receiver and the output stream.
 */
package com.alnolin.lms.ev3.protocol;

import com.alnolin.lms.ev3.comm.EV3CommConstants;
import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.EV3DirectCommand;
import com.alnolin.lms.ev3.comm.EV3SystemCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * High-level API for EV3 protocol.
 * Wraps (low-level) interaction with the EV3 protocol interface.
 * The API calls are synchronous.
 */
public class Ev3Client implements Logger {
	/** Waits by sequence number; a frame's wait replaces one left from the last use of its number. */
	private HashMap<Integer, PendingRequest> pending;
	/**
	 * Every attached handler sees every incoming message on the receiver thread, whether or not a
	 * caller was waiting for it.
	 */
	private ArrayList<MessageHandler> handlers = new ArrayList<MessageHandler>();
	ErrorListener errorListener;
	
	/**
	 * Bridge called from the receiver thread. Messages are routed through dispatch, and errors
	 * release all blocked callers.
	 */
	private Ev3Listener messageListener = new Ev3Listener() {
		@Override
		public void onMessage(Ev3Message message) {
			dispatch(message);
		}

		@Override
		public void onError(ErrorCode error, String msg) {
			// Marks each waiter done without setting a response. awaitReply then sees a null
			// response and throws "Connection to brick lost" instead of blocking forever.
			synchronized(pending) {
				for (PendingRequest request : pending.values()) {
					synchronized(request) {
						request.done = true;
						request.notifyAll();
					}
				}
			}
			if (errorListener!=null) {
				errorListener.onError(error, msg);
			}
		}
	};

	/** Creates unconnected interface */
	private Ev3Client() {
		// pending stays null until connect, so send, awaitReply and dispatch all require connect
		// to have run first.
		sequence = 0;
	};

	
	private static Ev3Client instance = null;
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized Ev3Client getInstance() {
		if (instance == null) {
			instance = new Ev3Client();
		}
		return instance;
	}

	
	/**
	 * Assigns interface to call when any other than message specific errors
	 * occur.
	 *
	 * @param errorListener
	 */
	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}
	
	
	/**
	 * Attaches a MessageHandler to this server instance.
	 * All attached handlers get notified for all incoming messages.
	 *
	 * @param msgHandler
	 */
	public void addHandler(MessageHandler msgHandler) {
		handlers.add(msgHandler);
	}
	
	private EV3Connection connection;
	private Ev3Receiver receiver;
	private OutputStream output;
	
	/**
	 * Connects to the brick and setup local interface connection.
	 * Starts the message reading thread and registers the server
	 * core as a message listener.
	 *
	 * @param connection
	 */
	public void connect(EV3Connection connection) {
		// Each connect starts with an empty pending map and sequence 0, so waits from an earlier
		// connection are not carried over.
		this.connection = connection;
		receiver = new Ev3Receiver(connection.getInputStream(), messageListener, this);
		output = connection.getOutputStream();
		pending = new HashMap<Integer, PendingRequest>();
		sequence = 0;
		// The thread is started last, so dispatch never runs before pending exists.
		receiver.start();
	}
	
	/**
	 * Current sequence number assigned to commands
	 */
	private int sequence;
	
    /**
     * Returns the next free sequence number.
     *
     * @return Next sequence number.
     */
    public synchronized int nextSequence() {
    	// Returns the current value and stores the increment, masked by SEQUENCE_NUMBER_MASK.
    	// Numbering therefore wraps back to 0 after the mask's largest value, and a number can be
    	// reused while an old entry for it is still in the map.
    	int next = sequence;
    	sequence++;
    	sequence &= EV3CommConstants.SEQUENCE_NUMBER_MASK;
    	return next;
    }
    
    /**
     * Finds pending response objects for a sequence number.
     * When received and the caller is awaiting that response,
     * hand it over to him.  
     *
     * @param message
     */
    private void dispatch(Ev3Message message) {
    	// Runs on the receiver thread for each parsed frame.
    	PendingRequest pendingRequest = null;
    	
    	int seqNr = message.getSeqNr();
    	
    	// The map lookup happens under the map lock. The request itself is filled under its own
    	// monitor, so the waiter's check of done and its wait stay consistent.
    	synchronized(pending) {
            pendingRequest = pending.get(seqNr);
		}
    	
    	 // A reply with no registered wait is not stored anywhere; only the handlers below see it.
    	 if (pendingRequest!=null) {
    		 synchronized(pendingRequest) {
    			 pendingRequest.setResponse(message);
    			 pendingRequest.done = true;
    			 pendingRequest.notifyAll();
    		 }
    	 }
    	
    	Iterator<MessageHandler> iter = handlers.iterator();
    	while(iter.hasNext()) {
    		MessageHandler handler = iter.next();
    		handler.messageReceived(message);
    	}
    }
	
    /**
     * Attach a logger for output.
     *
     * @param logger
     */
    public void setLogger(Logger logger) {
    	this.logger = logger;
    }
	
	private Logger logger = null;
	
	private void log(String msg) {
		// Every client log line carries this fixed tag.
		info("EV3Server", msg);
	}
	
	@Override
	public void info(String tag, String msg) {
		if (logger!= null) {
			logger.info(tag, msg);
		}
	}
	
	@Override
	public void error(String tag, String msg) {
		if (logger!= null) {
			logger.error(tag, msg);
		}
	}
	
	/**
	 * Awaits response message.
	 * For given sequence number this method blocks until 
	 * the response message has been returned to this caller.
	 * 
	 * @param seqNr
	 * @return
	 */
	public synchronized Ev3Message awaitReply(int seqNr) {
		// The whole method holds the client's monitor, which send also needs. While one caller
		// waits, sends from other threads block until this reply or an error arrives.
		PendingRequest request = null;
		
		synchronized(pending) {
			// send registered the request already when its frame asked for a reply
			request = pending.get(seqNr);
			if (request == null) {
				request = new PendingRequest(this, seqNr);
				pending.put(seqNr, request);
			}
		}

		InterruptedException interrupted = null;
		
		 synchronized(request) {
			// Looping on done covers spurious wakeups. An interrupt ends the wait but is rethrown
			// only after the entry is cleaned up.
			while(!request.done && interrupted==null) {
				try {
					request.wait();
				} catch (InterruptedException e) {
					interrupted = e;
					e.printStackTrace();
				}
			} 	
		 }

		synchronized(pending) {
			// The entry is removed only if it is still this request, because after a sequence wrap
			// a newer send may already have put its own entry under the same number.
			if (pending.get(seqNr) == request) {
				pending.remove(seqNr);
			}
		}

		
		if (interrupted!=null) {
			// Rethrows the InterruptedException or IOException unchecked, so callers such as
			// listFiles can declare fewer exceptions.
			throw sneakyThrow(interrupted);
		}
		
		// done with no response happens only when onError released the wait.
		if (request.getResponse() == null) {
			throw sneakyThrow(new IOException("Connection to brick lost"));
		}
		
		return request.getResponse();
	}
	
	
	/**
	 * Sends data to brick.
	 * No response message is received, use awaitReply() if a response is required;
	 * a frame asking for a reply has its wait registered before it is sent, so the reply
	 * is kept until awaitReply() collects it.
	 * This is a synchronized method and acts as the concurrency barrier for 
	 * thread safe sending.
	 *
	 * @param data
	 * @throws IOException
	 */
	public synchronized void send(byte[] data) throws IOException {
		log("Sending: " + EV3CommUtils.bytesToHexString(data));
		
		// Byte 4 of a frame is the command type, and bytes 2 to 3 hold the little-endian sequence
		// number. Only the two reply-asking types register a wait.
		if (data[4] == Ev3Message.DIRECT_COMMAND_REPLY || data[4] == Ev3Message.SYSTEM_COMMAND_REPLY) {
			int seqNr = EV3CommUtils.parseLittleEndian(data, 2, 2);
			synchronized(pending) {
				// Registration happens before the write, so even a reply that arrives immediately
				// finds its entry. Any stale entry under the same number is replaced.
				pending.put(seqNr, new PendingRequest(this, seqNr));
			}
		}
		output.write(data);
		output.flush();
	}
	
	

	/**
	 * Performs a program stop command. 
	 *
	 * @param response
	 * @throws IOException
	 */
	public void stopProgram(boolean response) throws IOException, InterruptedException {
		// Reserves a number, sends the frame, and blocks only when a reply was requested; the
		// reply itself is discarded.
		int seqNr = nextSequence();
		send(EV3DirectCommand.stopProgram(seqNr, response));
		if (response) {
			awaitReply(seqNr);
		}
	}
	
	/**
	 * Performs a program stop command without expecting a response. 
	 *
	 * @throws IOException
	 */
	public void stopProgram() throws IOException, InterruptedException {
		stopProgram(false);
	}
	
	/**
	 * Lists files and directories for a given path.
	 * For directories the path has to have a final / as in /path/to/dir/
	 * For files no path terminator is specified.
	 * This method performs the necessary steps to get the correct file entry
	 * handle and then read the actual content (which is returned as text format) 
	 *
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public ArrayList<FileEntry> listFiles(String path) throws IOException {
		int seqNr = nextSequence();
		send(EV3SystemCommand.listFiles(seqNr, path, 0xFFF4));
		Ev3Message openRead = awaitReply(seqNr);
		// Any other reply type, such as a system error reply, makes the method return null.
		if (openRead.getType() == Ev3Message.SYSTEM_REPLY) {
			SystemReply r = (SystemReply)openRead;
			
			int fileSize = r.getFileSize();
			// A negative size reported by the brick also yields null.
			if (fileSize < 0) {
				return null;
			}
			byte[] fileContent = new byte[fileSize];
			byte fileHandle = r.getListHandle();

			log("Received data " + r.getDataLength() + " / " + fileSize + ", handle = " + fileHandle);
			
			// bytesRead is used as the count of listing bytes filled so far. The first reply may
			// carry only part of the listing.
			int bytesRead = r.copyListData(fileContent, 0);
			// Each continuation request returns the next part of the listing. A non-system reply
			// stops the loop with the buffer short, which then returns null.
			while(bytesRead<fileContent.length) {
				seqNr = this.nextSequence();
				send(EV3SystemCommand.continueListFiles(seqNr, fileHandle, 1016));
				Ev3Message readResponse = awaitReply(seqNr);
				if (readResponse.getType() == Ev3Message.SYSTEM_REPLY) {
					r = (SystemReply)readResponse;
					bytesRead = r.copyContinueData(fileContent, bytesRead);
				} else {
					break;
				}
			}

			if (bytesRead == fileContent.length) {
				ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
				int offset = 0;
				// Splits the listing at each '\n'. Lines are parsed by fixed offsets from offset,
				// the start of the current line.
				for(int i=0;i<fileContent.length;i++) {
					if (fileContent[i] == '\n') {
						// A line ending in '/' is a directory. Its name keeps the slash (for
						// example "prog/"), and its size is -1.
						if (i > offset && fileContent[i-1] == '/') {
							String name = new String(fileContent, offset, i-offset);
							FileEntry entry = new FileEntry(this,name, -1, null);
							entries.add(entry);
						} else if (i - offset >= 42) {
							String name = new String(fileContent, offset+42, i-(offset+42));
							String modified = new String(fileContent, offset, 32);
							int size = Integer.parseInt(new String(fileContent, offset+33, 8), 16);
							FileEntry entry = new FileEntry(this,name, size, modified);
							entries.add(entry);
						}
						offset = i + 1;
					}
				}
				// Uses FileEntry ordering: directories first, then names in ascending order within
				// each group.
				Collections.sort(entries);
				return entries;
			}
		}
		return null;
	}
	
	

	/**
	 * Performs the startup of a program/app.
	 * No response message expected.
	 * @param path
	 * @throws IOException
	 */
	public void startProgram(String path) throws IOException, InterruptedException {
		startProgram(path, false );
	}

	/**
	 * Performs the startup of a program/app.
	 *
	 * @param path
	 * @param response
	 * @throws IOException
	 */
	public void startProgram(String path, boolean response) throws IOException, InterruptedException {
		int seqNr = nextSequence();
		send(EV3DirectCommand.startProgram(seqNr, path, response));
		if (response) {
			awaitReply(seqNr);
		}
	}
	

	/**
	 * Sends a file system command (delete) for the given path to the EV3.
	 * No reply is awaited.
	 *
	 * @param path Filesystem path
	 * @param response Whether a response is requested from the brick
	 * @throws IOException
	 */
	public void sendFileCommand(String path, boolean response) throws IOException {
		int seqNr = nextSequence();
		// No wait is made here, so a requested reply reaches only the handlers.
		send(EV3SystemCommand.deleteFile(seqNr, path, response));
	}
	
	
	/**
	 * Downloads a file to the EV3.
	 * File is written to filesystem, using full path as in /path/to/prog.rbf
	 *
	 * @param content byte stream to be written to filesystem as file.
	 * @param path The full destination path.
	 * @throws IOException
	 */
	public void downloadFile(byte[] content, String path) throws IOException, InterruptedException {
		long start = System.currentTimeMillis();
		
		log("Filedownload begin " + path + " (" + content.length + " bytes)");

		// start the file write, get the file handle
		SystemReply beginReply;
		{
			// The begin reply carries the handle used by every following write and by the close.
			int seqNr = nextSequence();
			send(EV3SystemCommand.beginDownload(seqNr, content.length, path));

			Ev3Message response = awaitReply(seqNr);
			log("Filedownload response#: " + response);
			if (response.getType()==Ev3Message.SYSTEM_REPLY) {
				beginReply = (SystemReply)response;
			} else {
				log("Filedownload begin failed!");
				throw new IOException("Filedownload begin failed: " + response);
			}
		}
		byte filehandle = beginReply.getDownloadHandle();

		log("Filedownload using handle: " + filehandle);
		
		int writeStart = 0;
		// The content is written in chunks of at most 1017 bytes. For example, 2500 bytes go as
		// 1017, 1017 and 466. Because this is a do-while loop, empty content still sends one
		// zero-length chunk.
		do { 
			int seqNr = nextSequence();
			int sendLen = content.length - writeStart;
			if (sendLen > 1017) {
				sendLen = 1017;
			}
			log("Filedownload sending continueDownload with " + sendLen + "bytes");			
			send(EV3SystemCommand.continueDownload(seqNr, filehandle, content, writeStart, sendLen, true));
			writeStart += sendLen;
			// Each chunk's reply is awaited before the next is sent, so at most one write is
			// outstanding.
			Ev3Message fileresponse = awaitReply(seqNr);
			log("Filedownload response#: " + fileresponse);
			if (fileresponse.getType() != Ev3Message.SYSTEM_REPLY) {
				log("Filedownload error!");
				throw new IOException("Filedownload write failed: " + fileresponse);
			}
		} while (writeStart < content.length);
		

		// close filehandle to complete transfer
		log("Filedownload closing handle " + filehandle);
		int seqNr = nextSequence();
		// Closing the handle completes the transfer. Its reply is awaited and only logged.
		send(EV3SystemCommand.closeFileHandle(seqNr, filehandle, null, true));
		Ev3Message closeReply = awaitReply(seqNr);
		log("Filedownload Filehandle close respons#: " + closeReply);

		long end = System.currentTimeMillis();
		log("Filedownload completed in " + (end-start) + "ms with " + content.length + " bytes");
	}
	
	
	/**
	 * Disconnects from brick.
	 * Terminates I/O threads.
	 */
	public void disconnect() {
		// The read loop is stopped before the connection is closed.
		receiver.stop();
		connection.disconnect();
	}
	

	public boolean isConnected() {
		// Reports false before any connect.
		return connection == null ? false : connection.isConnected();
	}
	

    @Override
    public Object clone() throws CloneNotSupportedException
    {
       // Refusing to clone keeps the client a single instance.
       throw new CloneNotSupportedException(); 
    }	

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the original checked exception is thrown as
        // is. The RuntimeException return type lets callers write "throw sneakyThrow(...)" so the
        // compiler sees that control ends there.
        throw (T) thrown;
    }
	
}
