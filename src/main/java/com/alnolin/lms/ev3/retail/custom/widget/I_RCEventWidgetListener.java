/*
 * Callback receiving the code of an event a widget raised.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

public interface I_RCEventWidgetListener {
	public void eventOccured(int eventCode);
}
