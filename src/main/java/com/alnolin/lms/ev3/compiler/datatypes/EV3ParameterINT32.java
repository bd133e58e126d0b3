/*
 * Declares the byte-size and byte-copy contract that an INT32-typed operation element provides.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

import com.alnolin.lms.ev3.compiler.operations.EV3OperationElement;

public interface EV3ParameterINT32 extends EV3OperationElement {

	public int getByteSize();

	public int copyBytesInto(byte[] buffer, int offset);

}
