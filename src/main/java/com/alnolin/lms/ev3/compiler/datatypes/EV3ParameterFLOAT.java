/*
 * Marks an operation element as a float operand and only restates the encoding and size methods of
 * EV3OperationElement.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

import com.alnolin.lms.ev3.compiler.operations.EV3OperationElement;

public interface EV3ParameterFLOAT extends EV3OperationElement {
    @Override
    public int copyBytesInto(byte[] bytes, int index);

    @Override
    public int getByteSize();
}
