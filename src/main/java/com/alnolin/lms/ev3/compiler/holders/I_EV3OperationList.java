/*
 * Exposes the element list that makes up an operation tree.
 */
package com.alnolin.lms.ev3.compiler.holders;

import java.util.ArrayList;

public interface I_EV3OperationList {
	public ArrayList<EV3OperationListElement> getOperationTree();
}
