/*
 * Supplies the brick, connection state, disconnect and the streams EV3CommServer reads and writes.
 */
package com.alnolin.lms.ev3.comm;

import java.io.InputStream;
import java.io.OutputStream;

public interface EV3Connection {
	public PBrick getPBrick();
	public boolean isConnected();

	public int disconnect();
	
	public InputStream getInputStream();
	public OutputStream getOutputStream();
}
