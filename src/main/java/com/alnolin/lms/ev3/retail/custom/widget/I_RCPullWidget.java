package com.alnolin.lms.ev3.retail.custom.widget;

import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.protocol.Ev3Client;

/**
 * A widget that provides a pull operation.
 */
public interface I_RCPullWidget {
	/**
	 * Allowed pull intervals; the names give the period in milliseconds.
	 */
	static public enum PullFrq {
		ms100, ms200, ms500, ms1000
	};

	/**
	 * Returns the frequency at which the widget is pulled.
	 */
	public PullFrq getPullFrequency();

	/**
	 * @return an operation list containing the widget's pull operations.
	 */
	public EV3OperationList getPullOperation(Ev3Client fileReader);
}
