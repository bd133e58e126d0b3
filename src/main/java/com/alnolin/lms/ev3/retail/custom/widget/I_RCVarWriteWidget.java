/*
 * Widgets report which variables to write and the values to write into them.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

public interface I_RCVarWriteWidget {
	public int[] getWriteVarAllocations();

	public int[] getWriteVarValues();
}
