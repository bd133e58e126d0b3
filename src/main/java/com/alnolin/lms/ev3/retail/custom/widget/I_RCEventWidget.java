/*
 * Widgets expose event programs, accept their assigned event codes and take a listener for events.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import com.alnolin.lms.ev3.compiler.blocks.EV3BlockSequence;

public interface I_RCEventWidget {
	public EV3BlockSequence[] getEventPrograms();

	public void setEventCodes(int[] eventCodes);

	public void setRCWidgetEventListener(I_RCEventWidgetListener rcEventListener);
}
