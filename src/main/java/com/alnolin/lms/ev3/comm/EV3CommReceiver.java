/*
 * Reads an InputStream on its own thread and rebuilds length-prefixed frames, which may span
 * several reads or share one. Each complete frame goes to the callback. The thread loops while
 * connected is set and reads up to 1024 bytes at a time into buffer. parseData keeps partial
 * frames in parserData and parserCount between reads. End of stream, an IOException or stop()
 * clears connected.
 */
package com.alnolin.lms.ev3.comm;

import java.io.IOException;
import java.io.InputStream;

public class EV3CommReceiver {
    
    public static final String TAG = "EV3CommReceiver";

    /**
     * Both methods are called on the reader thread, not on the thread that created the receiver.
     */
    public static interface EV3CommReceiverCallback {

        public void messageReceived(EV3CommMessage message);
        
        public void connectionError(EV3CommReceiverError error, String msg);
    }
    
    public static enum EV3CommReceiverError {
        
        END_OF_STREAM, IO_EXCEPTION, ZERO_LENGTH_MESSAGE;
    }
    
    /**
     * LENGTH_LSB and LENGTH_MSB collect the two length bytes, and PAYLOAD fills in the rest of the
     * frame.
     */
    private static enum ParserState {
        
        LENGTH_LSB, LENGTH_MSB, PAYLOAD;
    }
    
    private Thread task;
    
    private InputStream is;
    
    private EV3CommReceiverCallback callback;
    
    private byte[] buffer;
    
    private byte[] lengthBuffer;
    
    private ParserState parserState;
    
    /**
     * Frame being assembled, sized as two length bytes plus the length value. parserCount counts
     * how many of its bytes are filled so far.
     */
    private byte[] parserData;
    
    private int parserCount;
    
    private boolean connected;
    
    private EV3CommLogger log;
    
    public EV3CommReceiver(InputStream is, EV3CommReceiverCallback callback) {
        this(is, callback, null);
    }
    
    public EV3CommReceiver(InputStream is, EV3CommReceiverCallback callback, EV3CommLogger log) {
        this.is = is;
        this.callback = callback;
        this.log = log;
        parserState = ParserState.LENGTH_LSB;
        buffer = new byte[EV3CommConstants.MAX_COMM_PACKAGESIZE];
        lengthBuffer = new byte[2];
        task = new Thread(runTask);
    }

    public void start() {
        task.start();
    }
    
    public void stop() {
        connected = false;
        if (task != null) {
            task.interrupt();
        }
        task = null;
    }
    
    public void setLogger(EV3CommLogger logger) {
        this.log = logger;
    }
    
    private Runnable runTask = new Runnable() {
        
        private static final String IOS_IDENTIFIER = "FF550400380000C4";

        @Override
        public void run() {
            int bytes;
            String bytesStr;
            connected = true;
            try {
                // Discards bytes that are already waiting, so parsing begins at a fresh frame and
                // not in the middle of one.
                is.skip(is.available());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            while (connected) {
                try {
                    bytes = is.read(buffer);
                    bytesStr = EV3CommUtils.bytesToHexString(buffer, 0, bytes);
                    // A read whose hex text matches IOS_IDENTIFIER is turned into an IOException,
                    // which ends the loop through the catch below.
                    if (IOS_IDENTIFIER.equals(bytesStr)) {
                        throw new IOException("iOS protocol detected!");
                    }
                    if (log != null) log.debug(TAG, "Received "+bytes+" raw bytes: " + bytesStr);
                    // A value of -1 means end of stream. The loop exits because connected is
                    // cleared before the callback runs.
                    if (bytes == -1) {
                        connected = false;
                        callback.connectionError(EV3CommReceiverError.END_OF_STREAM, "Connection lost!");
                        if (log != null) log.error(TAG, "Connection lost!");
                    } else if (bytes > 0) {
                        parseData(buffer, bytes);
                    } else {
                        // should not really occur
                        Thread.yield();
                    }
                } catch (IOException e) {
                    connected = false;
                    callback.connectionError(EV3CommReceiverError.IO_EXCEPTION, e.getMessage());
                    if (log != null) log.error(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Consumes bytes one state step at a time and keeps its state across calls, so a frame split
     * over several reads resumes where it stopped. For example, length bytes 06 00 give an 8-byte
     * parserData. If the chunk holds only 5 more bytes, they are copied and parserCount becomes 7,
     * and the next call supplies the last byte.
     */
    private void parseData(byte[] buffer, int bytes) {
        int bufferIndex = 0;
        while (bufferIndex < bytes) {
            switch (parserState) {
            case LENGTH_LSB:
                lengthBuffer[0] = buffer[bufferIndex++];
                parserState = ParserState.LENGTH_MSB;
                break;
            case LENGTH_MSB:
                lengthBuffer[1] = buffer[bufferIndex++];
                parserCount = EV3CommUtils.parseLittleEndian(lengthBuffer, 0, 2);
                // A length of zero resets the state to LENGTH_LSB, so the next byte is read as the
                // start of a new length.
                if (parserCount <= 0) {
                    callback.connectionError(EV3CommReceiverError.ZERO_LENGTH_MESSAGE, "Parsed message with length of 0!");
                    parserState = ParserState.LENGTH_LSB;
                    break;
                }
                parserData = new byte[2 + parserCount];
                System.arraycopy(lengthBuffer, 0, parserData, 0, 2);
                parserCount = 2;
                parserState = ParserState.PAYLOAD;
                break;
            case PAYLOAD:
                // True when this chunk holds the rest of the frame. Any bytes after that frame
                // stay in the loop as the start of the next frame.
                if (bytes - bufferIndex >= parserData.length - parserCount) {
                    System.arraycopy(buffer, bufferIndex, parserData, parserCount, parserData.length - parserCount);
                    bufferIndex += (parserData.length - parserCount);
                    // A length of 1 or 2 gives a frame with no type byte, which is logged and
                    // dropped.
                    if (parserData.length < EV3CommMessage.INDEX_GENERAL_PAYLOAD_START) {
                        if (log != null) log.error(TAG, "Discarded message shorter than header: " + EV3CommUtils.bytesToHexString(parserData, 0, parserData.length));
                    } else {
                        EV3CommMessage msg = parseEV3CommMessage(parserData);
                        if (log != null) log.debug(TAG, "Parsed message#: "+msg);
                        callback.messageReceived(msg);
                    }
                    parserState = ParserState.LENGTH_LSB;
                }
                else {
                    // set parsed data into parserData
                    System.arraycopy(buffer, bufferIndex, parserData, parserCount, bytes - bufferIndex);
                    parserCount += bytes - bufferIndex;
                    bufferIndex += (bytes - bufferIndex);
                }
                break;
            }
        }
    }

    private EV3CommMessage parseEV3CommMessage(byte[] data) {
        EV3CommMessage msg;
        // Byte 4 is the type byte. System replies and their errors become an
        // EV3SystemCommandReply, and every other type becomes a plain EV3CommMessage.
        switch(data[4]) {
            case EV3CommMessage.SYSTEM_REPLY:
            case EV3CommMessage.SYSTEM_REPLY_ERROR:
                msg = new EV3SystemCommandReply(data);
                break;
            default:
                msg = new EV3CommMessage(data);
        }
        return msg;
    }

}
