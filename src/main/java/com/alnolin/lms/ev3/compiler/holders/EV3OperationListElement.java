/*
 * Common contract for anything placed in an operation list: it reports its byte size, writes its
 * bytes at an offset and returns the count, and lists the variables it uses.
 */
package com.alnolin.lms.ev3.compiler.holders;

import com.alnolin.lms.ev3.compiler.ProgramPrinter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;

import java.util.ArrayList;

public interface EV3OperationListElement extends ProgramPrinter {

    int copyBytesInto(byte[] buffer, int offset);

    int getByteSize();

    ArrayList<EV3Variable> getGlobalVariables();

    ArrayList<EV3Variable> getLocalVariables();

}
