/*
 * Declares the byte-size and byte-copy contract that a STRING-typed operation element provides.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

import com.alnolin.lms.ev3.compiler.operations.EV3OperationElement;

public interface EV3ParameterSTRING extends EV3OperationElement {

	public int copyBytesInto(byte[] buffer, int offset);

	public int getByteSize();

}
