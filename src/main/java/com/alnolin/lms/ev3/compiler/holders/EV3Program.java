/*
 * Assembles a full program image from its program objects: a 16-byte program header, then the
 * header of each object, then the code of each object, in list order. The program size and the
 * global-variable byte count start at -1 and go into the header exactly as set. setProgramByteSize
 * and setGlobalVarBytesUsed must therefore be called before serializing. Object IDs are one-based
 * positions in the object list.
 */
package com.alnolin.lms.ev3.compiler.holders;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.ProgramPrinter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;

import java.util.ArrayList;

public class EV3Program implements ProgramPrinter {

    /**
     * Written into header bytes 8 and 9 as 101 in the low byte and 0 in the high byte; the printed
     * header labels it 1.01.
     */
    private static final int BYTECODE_VERSION = 101;

    private ArrayList<EV3ProgramObject> prgObjects = null;
    private int globalBytesUsed, programByteSize;
    private ArrayList<EV3Variable> globalVars = null;

    public EV3Program() {
        prgObjects = new ArrayList<EV3ProgramObject>();
        globalBytesUsed = -1;
        programByteSize = -1;
    }

    /**
     * Registers this program as the object's parent, which the object needs to work out its ID
     * from its index here. Inserting at a position shifts the IDs of every later object.
     */
    public void addProgramObject(int i, EV3ProgramObject prgObject) {
        this.prgObjects.add(i, prgObject);
        prgObject.setParent(this);
    }

    public void addProgramObject(EV3ProgramObject prgObject) {
        this.prgObjects.add(prgObject);
        prgObject.setParent(this);
    }

    /**
     * Returns the total bytes written; the buffer must hold getByteSize bytes from offset. All
     * object headers come before any code block, the same order getByteSize counts.
     */
    public int copyBytesInto(byte[] buffer, int offset) {

        int n;
        int currentOffset = offset;

        n = copyHeaderBytesInto(buffer, currentOffset);
        currentOffset += n;

        for (EV3ProgramObject prgObj : prgObjects) {
            n = prgObj.copyHeaderBytesInto(buffer, currentOffset);
            currentOffset += n;
        }

        for (EV3ProgramObject prgObj : prgObjects) {
            n = prgObj.copyBytesInto(buffer, currentOffset);
            currentOffset += n;
        }
        return currentOffset - offset;
    }

    public int copyHeaderBytesInto(byte[] buffer, int offset) {
        // Always writes exactly getHeaderByteSize bytes, so the buffer needs room for all 16 from
        // offset.
        buffer[offset + 0] = 'L';	//Header
        buffer[offset + 1] = 'E';	//i.e. LEGO
        buffer[offset + 2] = 'G';
        buffer[offset + 3] = 'O';

        buffer[offset + 4] = (byte) (programByteSize & 0xFF); 				//ProgramSize - LSB
        buffer[offset + 5] = (byte) ((programByteSize >> 8) & 0xFF);
        buffer[offset + 6] = (byte) ((programByteSize >> 16) & 0xFF);
        buffer[offset + 7] = (byte) ((programByteSize >> 24) & 0xFF);		//ProgramSize - MSB

        buffer[offset + 8] = BYTECODE_VERSION;//LSB
        buffer[offset + 9] = 0;//MSB

        // The object count is stored in two bytes; a count above 65535 keeps only its low 16 bits.
        buffer[offset + 10] = (byte) (prgObjects.size() & 0xFF);		//Number of program objects - LSB
        buffer[offset + 11] = (byte) ((prgObjects.size() >> 8) & 0xFF);//Number of program objects - MSB

        buffer[offset + 12] = (byte) (globalBytesUsed & 0xFF);			//"Globals variable size" - LSB
        buffer[offset + 13] = (byte) ((globalBytesUsed >> 8) & 0xFF);
        buffer[offset + 14] = (byte) ((globalBytesUsed >> 16) & 0xFF);
        buffer[offset + 15] = (byte) ((globalBytesUsed >> 24) & 0xFF);	//"Globals variable size" - MSB

        return getHeaderByteSize();
    }

    /**
     * Adds the program header to each object's header and code sizes. It uses the objects' own
     * sizes, not programByteSize.
     */
    public int getByteSize() {
        int size = getHeaderByteSize();
        int headerByteSize;

        for (EV3ProgramObject prgObj : prgObjects) {
            headerByteSize = prgObj.getHeaderByteSize();
            size += prgObj.getByteSize() + headerByteSize;
        }
        return size;
    }

    public byte[] getBytes() {
        byte[] buffer = new byte[getByteSize()];
        copyBytesInto(buffer, 0);
        return buffer;
    }

    /**
     * Rebuilds globalVars on each call, merging the objects' globals without repeats in first-seen
     * order. printProgramLines reports the stored list.
     */
    public ArrayList<EV3Variable> getGlobalVariables() {

        globalVars = new ArrayList<EV3Variable>();

        ArrayList<EV3Variable> newVars;
        for (EV3ProgramObject prgObj : prgObjects) {
            newVars = prgObj.getGlobalVariables();
            for (EV3Variable var : newVars) {
                if (globalVars.indexOf(var) == -1) {
                    globalVars.add(var);
                }
            }
        }
        return globalVars;
    }

    public int getHeaderByteSize() {
        return 16;
    }

    /**
     * One-based: the first object gets 1, and an object not in the list gets 0 because indexOf
     * returns -1.
     */
    public int getObjectIndex(EV3ProgramObject prObj) {
        return prgObjects.indexOf(prObj) + 1;
    }

    /**
     * Returns the backing list itself; objects added straight to it get no parent set.
     */
    public ArrayList<EV3ProgramObject> getProgramObjects() {
        return prgObjects;
    }

    @Override
    public void printProgramLines(CompilerLogger logger) {

        // Logs each header byte, putting a label on the first byte of each field; bytes 0 to 3 are
        // labelled with their own character.
        byte[] headerBytes = new byte[getHeaderByteSize()];
        copyHeaderBytesInto(headerBytes, 0);
        String comment = "";
        char c;
        for (int i = 0; i < headerBytes.length; ++i) {
            if (i < 4) {
                c = (char) headerBytes[i];
                comment = Character.toString(c);
            } else if (i == 4) {
                comment = "Program size: " + programByteSize;
            } else if (i == 8) {
                comment = "Bytecode version: 1.01";
            } else if (i == 10) {
                comment = "Program objects: " + prgObjects.size();
            } else if (i == 12) {
                // globalVars is null until getGlobalVariables runs, so that call must come before
                // printing or this line throws.
                comment = "Global Variables: " + globalVars.size() + " using " + globalBytesUsed + " bytes";
            } else {
                comment = "";
            }
            logger.logInstruction(headerBytes[i], comment);
        }
        // Printing follows the serialization order: every object header first, then every object's
        // code.
        for (EV3ProgramObject prgObject : prgObjects) {
            prgObject.printHeaderLines(logger);
        }

        for (EV3ProgramObject prgObject : prgObjects) {
            prgObject.printProgramLines(logger);
        }
    }

    public void setGlobalVarBytesUsed(int bytesUsed) {
        globalBytesUsed = bytesUsed;
    }

    public void setProgramByteSize(int programByteSize) {
        this.programByteSize = programByteSize;

    }
}
