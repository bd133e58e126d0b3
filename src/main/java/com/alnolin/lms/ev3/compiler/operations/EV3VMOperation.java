/*
 * Builds operations for the EV3 virtual machine as fixed, ordered arrays of operation elements: an
 * opcode first, then a subcode where the opcode needs one, then the parameters. Each static
 * factory puts the elements in the order the operation takes them and passes the array to the
 * EV3Operation constructor. The three nested enums are one-byte elements: program slots, string
 * subcodes and info subcodes. Each writes its single code byte into a target buffer and logs that
 * byte together with the constant's name.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ProgramObjectPointer;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableSTRING;
import com.alnolin.lms.ev3.compiler.holders.EV3ProgramObject;

public class EV3VMOperation extends EV3Operation {

    /**
     * Protected, so outside code creates instances only through the factories below or through
     * subclasses. The order of the array is the order of the operation's elements.
     */
    protected EV3VMOperation(EV3OperationElement[] params) {
        super(params);
    }

    /**
     * Layout: opMEMORY_WRITE, program slot, handle, offset, length, then the variable that
     * supplies the data.
     */
    public static EV3VMOperation memoryWrite(EV3ProgramID progID, EV3ParameterINT16 handle, EV3ParameterINT32 dataOffset,
            EV3ParameterINT32 dataLen, EV3Variable source) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opMEMORY_WRITE, progID, handle, dataOffset, dataLen,
                source });
    }

    /**
     * Same layout as the overload above, with the source typed as an INT8 variable.
     */
    public static EV3VMOperation memoryWrite(EV3ProgramID progID, EV3ParameterINT16 handle, EV3ParameterINT32 dataOffset,
            EV3ParameterINT32 dataLen, EV3VariableINT8 source) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opMEMORY_WRITE, progID, handle, dataOffset, dataLen,
                source });
    }

    /**
     * Mirrors memoryWrite: the INT8 variable in last position receives the data instead of
     * supplying it.
     */
    public static EV3VMOperation memoryRead(EV3ProgramID progID, EV3ParameterINT16 handle, EV3ParameterINT32 dataOffset,
            EV3ParameterINT32 dataLen, EV3VariableINT8 destination) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opMEMORY_READ, progID, handle, dataOffset, dataLen,
                destination });
    }

    public static EV3Operation nop() {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opNOP });
    }

    public static EV3Operation stopProgram(EV3ProgramID progID) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opPROGRAM_STOP, progID });
    }

    /**
     * Without an argument, the operation stops USER_SLOT, which writes the byte 0x01.
     */
    public static EV3Operation stopProgram() {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opPROGRAM_STOP, EV3ProgramID.USER_SLOT });
    }

    /**
     * Layout: opPROGRAM_START, slot, image size, the variable holding the image address, then the
     * debug mode byte.
     */
    public static EV3Operation startProgram(EV3ProgramID progID, EV3ParameterINT32 imageSize, EV3VariableINT32 imageAddress,
            EV3ParameterINT8 debugMode) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opPROGRAM_START, progID, imageSize, imageAddress, debugMode });
    }

    public static EV3Operation startObject(EV3ParameterINT16 objectId) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opOBJECT_START, objectId });
    }

    public static EV3Operation objectEnd() {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opOBJECT_END });
    }

    /**
     * Places a pointer wrapping the program object after opOBJECT_START, where the other overload
     * places a fixed INT16 id.
     */
    public static EV3Operation startObject(EV3ProgramObject object) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opOBJECT_START, new EV3ProgramObjectPointer(object) });
    }

    /**
     * Every opSTRINGS operation carries its subcode directly after the opcode. Here ADD (2) is
     * followed by both inputs and then the result variable.
     */
    public static EV3VMOperation addStrings(EV3ParameterSTRING string1, EV3ParameterSTRING string2, EV3VariableSTRING result) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opSTRINGS, EV3StringSubcode.ADD, string1, string2,
                result });
    }

    /**
     * The DUPLICATE subcode (5) takes the source first and the destination variable second.
     */
    public static EV3VMOperation stringsDublicate(EV3ParameterSTRING source, EV3VariableSTRING destination) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opSTRINGS, EV3StringSubcode.DUPLICATE, source,
                destination });
    }

    /**
     * opINFO with GET_VOLUME (4) writes the volume into the given INT8 variable.
     */
    public static EV3Operation getVolume(EV3VariableINT8 destination) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opINFO, EV3VMInfoSubcodes.GET_VOLUME, destination });
    }

    public static EV3VMOperation sleep() {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opSLEEP });
    }

    /**
     * NUMBER_TO_STRING (9) takes the number, then the digit count, then the string variable that
     * receives the text.
     */
    public static EV3VMOperation numToString(EV3ParameterINT16 number, EV3ParameterINT8 digits, EV3VariableSTRING result) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opSTRINGS, EV3StringSubcode.NUMBER_TO_STRING, number,
                digits, result });
    }

    public static EV3VMOperation random(EV3ParameterINT16 min, EV3ParameterINT16 max, EV3VariableINT16 result) {
        return new EV3VMOperation(new EV3OperationElement[] { EV3ByteCode.opRANDOM, min, max, result });
    }

    /**
     * Wraps plain ints as INT16 constants. For example, random(1, 6, r) builds the same operation
     * as random(new EV3ConstantINT16(1), new EV3ConstantINT16(6), r).
     */
    public static EV3VMOperation random(int min, int max, EV3VariableINT16 result) {
        return random(new EV3ConstantINT16(min), new EV3ConstantINT16(max), result);
    }

    /**
     * Program slot selector, written as one byte wherever a factory takes an EV3ProgramID.
     */
    public enum EV3ProgramID implements EV3OperationElement {
        GUI_SLOT(0x00),
        USER_SLOT(0x01),
        CMD_SLOT(0x02),
        TERM_SLOT(0x03),
        DEBUG_SLOT(0x04),
        CURRENT_SLOT(0xFF);

        private byte code;

        EV3ProgramID(int code) {
            // The int is narrowed to a Java byte. 0xFF becomes -1 as a signed value, but the
            // stored bit pattern is still 0xFF.
            this.code = (byte) code;
        }

        @Override
        public int copyBytesInto(byte[] target, int startIndex) {
            target[startIndex] = code;
            return 1;
        }

        @Override
        public int getByteSize() {
            return 1;
        }

        @Override
        public void writeTextProgramLines(CompilerLogger logger) {
            // Logs the raw code byte next to the constant's name.
            logger.logInstruction(code, this.toString());
        }
    }

    /**
     * Subcode byte that follows opSTRINGS and selects the string action. The values are not
     * contiguous, so the codes are fixed per constant rather than taken from ordinal().
     */
    public enum EV3StringSubcode implements EV3OperationElement {
        GET_SIZE(1),
        ADD(2),
        COMPARE(3),
        DUPLICATE(5),
        VALUE_TO_STRING(6),
        STRING_TO_VALUE(7),
        STRIP(8),
        NUMBER_TO_STRING(9);

        private byte code;

        EV3StringSubcode(int code) {
            this.code = (byte) code;
        }

        @Override
        public int copyBytesInto(byte[] target, int startIndex) {
            target[startIndex] = code;
            return 1;
        }

        @Override
        public int getByteSize() {
            return 1;
        }

        @Override
        public void writeTextProgramLines(CompilerLogger logger) {
            logger.logInstruction(code, this.toString());
        }
    }

    /**
     * Subcode byte that follows opINFO. The factories above use only GET_VOLUME.
     */
    public enum EV3VMInfoSubcodes implements EV3OperationElement {
        SET_ERROR(1),
        GET_ERROR(2),
        ERRORTEXT(3),
        GET_VOLUME(4),
        SET_VOLUME(5),
        GET_MINUTES(6),
        SET_MINUTES(7),
        GET_INCH(8),
        SET_INCH(9),
        GET_FAHRENHEIT(10),
        SET_FAHRENHEIT(11);

        private byte code;

        EV3VMInfoSubcodes(int code) {
            this.code = (byte) code;
        }

        @Override
        public int copyBytesInto(byte[] target, int startIndex) {
            target[startIndex] = code;
            return 1;
        }

        @Override
        public int getByteSize() {
            return 1;
        }

        @Override
        public void writeTextProgramLines(CompilerLogger logger) {
            logger.logInstruction(code, this.toString());
        }
    }
}
