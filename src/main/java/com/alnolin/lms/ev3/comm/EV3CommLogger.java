/*
 * Logging sink for EV3CommReceiver; both calls take a tag and a message.
 */
package com.alnolin.lms.ev3.comm;

public interface EV3CommLogger {

    public abstract void debug(String tag, String msg);

    public abstract void error(String tag, String msg);
}
