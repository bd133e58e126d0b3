/*
 * Widgets are told the current connected state.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

public interface I_RCWidget {
	public void setConnected(boolean connected);
}
