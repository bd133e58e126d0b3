/*
 * Widgets supply the EV3 operations that drive their motors.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

public interface I_RCMotorControlWidget {
	public EV3OperationList getControlOperation();
}
