/*
 * Runs a background read loop on an InputStream and cuts the byte stream into frames. Each frame
 * starts with a two-byte little-endian length, and each complete frame is delivered to the
 * listener as an Ev3Message. Framing state is kept across reads, so a frame split over several
 * reads is reassembled, and several frames in one read are all delivered. End of stream or an
 * IOException stops the loop and is reported as an error.
 */
package com.alnolin.lms.ev3.protocol;

import com.alnolin.lms.ev3.comm.EV3CommConstants;
import com.alnolin.lms.ev3.comm.EV3CommUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives messages from the brick.
 * Messages are bounded by a length field of 16bits and are
 * received via an InputStream.
 * Received data will be passed in parsed form (Ev3Message) to the
 * registered listener.
 */
public class Ev3Receiver {
    /**
     * Written by the read thread and by stop. The loop ends once it is false.
     */
    boolean running;
    InputStream stream;
    Ev3Listener listener;
    Logger logger;
    private ReceiveState state;
    private byte[] lengthBuffer;
    private int expectedLength;
    private byte[] messageBuffer;
    byte[] readBuffer;
    
    /** Read loop for receiver thread */
    private Runnable readLoop = new Runnable() {
		@Override
		public void run() {
			String raw;
			int bytesRead;
			running = true;
			try {
				// Drops bytes already buffered before the loop starts, so framing begins on fresh
				// input.
				stream.skip(stream.available());
			} catch (IOException e1) {
				e1.printStackTrace();
			}  
	        while (running) {         
	        	try { 
	        		bytesRead = stream.read(readBuffer);
	    			raw = EV3CommUtils.bytesToHexString(readBuffer, 0, bytesRead); 
					// A read that exactly matches this fixed byte pattern is treated as an
					// IOException, which ends the loop.
					if ("FF550400380000C4".equals(raw)) {
						throw new IOException("iOS protocol detected!");
					}
					if (logger != null) {
						logger.info("EV3CommReceiver", "Received " + bytesRead + " raw bytes: " + raw);
					}
					
					// -1 means end of stream. Clearing running makes the continue leave the loop.
					if (bytesRead==-1) {
						running = false;
						listener.onError(ErrorCode.END_OF_STREAM, "Connection lost!"); 
						if (logger != null) {
							logger.error("EV3CommReceiver", "Connection lost!");
						}
						continue;
					}
					
					if (bytesRead>0) {
						processBytes(readBuffer, bytesRead);
					} else {
						// A zero-byte read just yields before reading again.
						Thread.yield(); 
					}
				} catch (IOException ioError) {
					running = false;
					listener.onError(ErrorCode.IO_EXCEPTION, ioError.getMessage()); 
					if (logger != null) {
						logger.error("EV3CommReceiver", ioError.toString());
					}
				}
	        }
		}
    };
    
    private Thread thread;
    
    /**
     * Creates a new receiver for a given stream and listener.
     * @param aStream The data stream for the communication pipe.
     * @param aListener Ev3Listener instance.
     * @param aLogger Logger
     */
    public Ev3Receiver(InputStream aStream, Ev3Listener aListener, Logger aLogger) {
    	stream = aStream;
    	listener = aListener;
    	logger = aLogger;
    	// Every frame begins with the length's low byte.
    	state = ReceiveState.LENGTH_LSB;
    	readBuffer = new byte[EV3CommConstants.MAX_COMM_PACKAGESIZE];
    	lengthBuffer = new byte[2];
    	// The thread is created here but runs only after start, which Thread allows once.
    	thread = new Thread(readLoop);
    }
    

    /**
     * Factory method to create appropriate messages according
     * to message content.
     *
     * @param rawMessage
     * @return The message instance.
     */
    private Ev3Message parseMessage(byte[] rawMessage) {
    	Ev3Message message = null;
    	// SYSTEM_REPLY and SYSTEM_REPLY_ERROR frames become SystemReply; all other types stay
    	// generic.
    	switch (rawMessage[4]) {
    	case Ev3Message.SYSTEM_REPLY:
    	case Ev3Message.SYSTEM_REPLY_ERROR:
    		message = new SystemReply(rawMessage);
    		break;
    	default:
    		message = new Ev3Message(rawMessage);
    		break;
    	}
    	return message;
    }
    
    /** Processes incoming bytes.
	 * 
	 * @param data
	 * @param dataLen
     */
    final void processBytes(byte[] data, int dataLen) {
        boolean msgComplete;
        // ix walks this read's bytes. state, lengthBuffer, expectedLength and messageBuffer
        // persist between calls.
        int ix = 0;

        while (ix < dataLen) {
            switch (state) {
                case LENGTH_LSB:
                    lengthBuffer[0] = (data[ix]);
                    ix++;
                    state = ReceiveState.LENGTH_MSB;
                    break;
                case LENGTH_MSB:
                    lengthBuffer[1] = (data[ix]);
                    ix++;
                    expectedLength = EV3CommUtils.parseLittleEndian(lengthBuffer, 0, 2);
                    
                    // A zero length is reported and skipped, and parsing restarts at the next
                    // byte.
                    if (expectedLength <= 0) {
                        listener.onError(ErrorCode.ZERO_LENGTH_MESSAGE, "Parsed message with length of 0!");
                        state = ReceiveState.LENGTH_LSB;
                    } else {
                        // The buffer holds the length bytes plus the body. From here
                        // expectedLength is the fill position, starting after the 2 length bytes.
                        // For a length of 5, a 7-byte buffer is filled from index 2; if a read
                        // supplies 3 bytes, the fill position becomes 5 and the remaining 2 come
                        // from a later read.
                        messageBuffer = new byte[expectedLength + 2];
                        System.arraycopy(lengthBuffer, 0, messageBuffer, 0, 2);
                        expectedLength = 2;
                        state = ReceiveState.PAYLOAD;
                    }
                    break;
                case PAYLOAD:
                    // This branch runs when the rest of this read covers the remaining bytes of
                    // the frame. Only those bytes are taken, and any surplus stays for the next
                    // frame.
                    if (dataLen - ix >= messageBuffer.length-expectedLength) {
                        System.arraycopy(data, ix, messageBuffer, expectedLength, messageBuffer.length-expectedLength);
                        ix += messageBuffer.length-expectedLength;
                        expectedLength += messageBuffer.length-expectedLength;
                        msgComplete = true;
                    } else {
                        System.arraycopy(data, ix,  messageBuffer, expectedLength, dataLen - ix);
                        expectedLength += dataLen - ix;
                        ix += dataLen - ix;
                        msgComplete = false;
                    }
                    if (msgComplete) {
                        // A new buffer is allocated for every frame, so the array handed to the
                        // message is never overwritten later.
                        Ev3Message newMessage = parseMessage(messageBuffer);
                		if (logger != null) {
                			logger.info("EV3CommReceiver", "Parsed message#: " + newMessage); 
                		}
                        listener.onMessage(newMessage);
                        // Returns to length parsing. The while loop continues with any bytes left
                        // in this read.
                        state = ReceiveState.LENGTH_LSB;
                    }
                    break;
            }

        }
    }
    
    
    /**
     * Starts the receiving thread.
     */
    public void start() {
    	thread.start();
    }
    
    /**
     * Signals the receiving thread to terminate its reading loop.
     */
    public void stop() {
    	// Clears the flag and interrupts the thread. The thread reference is dropped, so this
    	// receiver cannot be started again.
    	running = false;
    	if (thread!=null) {
    		thread.interrupt();
    	}
    	thread = null;
    }
}
