/*
 * Callbacks the host activity receives when the user saves or deletes a control.
 */
package com.alnolin.lms.ev3.retail.custom;

public interface CustomControlFragmentListener {
	public void onControlSaved(CustomControlFragment fragment);

	public void onControlDeleted(CustomControlFragment fragment);
}
