/*
 * Holds an ordered tree of operation elements, where nested lists are themselves elements, and
 * serializes them by walking the children in insertion order. getByteSize sums the children so a
 * caller can size a buffer before copyBytesInto writes each child back to back; getBytes does both
 * steps. The global and local variable queries gather from every child and drop repeats by equals,
 * keeping the order in which each variable is first seen. toEV3DirectCommand hands the whole list
 * to a DirectCommandCompiler to build a command.
 */
package com.alnolin.lms.ev3.compiler.holders;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.DirectCommandCompiler;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.comm.EV3DirectCommand;

import java.util.ArrayList;

public class EV3OperationList implements EV3OperationListElement, I_EV3OperationList {

    private ArrayList<EV3OperationListElement> list = new ArrayList<EV3OperationListElement>();

    public EV3OperationList() {
    }

    public EV3OperationList(EV3OperationListElement element) {
        this();
        this.add(element);
    }

    /**
     * Copies the array's elements in order; a null array throws when its length is read.
     */
    public EV3OperationList(EV3OperationListElement[] arrayElements) {
        int n = arrayElements.length;
        for (int i = 0; i < n; ++i) {
            list.add(arrayElements[i]);
        }
    }

    public void add(int i, EV3OperationListElement element) {
        list.add(i, element);
    }

    /**
     * Adds the other list as one nested element rather than copying its contents; a null list is
     * skipped.
     */
    public void add(EV3OperationList newList) {
        if (newList != null) {
            list.add(newList);
        }
    }

    public void add(EV3OperationListElement element) {
        list.add(element);
    }

    public void clear() {
        list.clear();
    }

    @Override
    public int copyBytesInto(byte[] buffer, int offset) {
        // Each child returns how many bytes it wrote, and that count moves the offset on for the
        // next child. The buffer must already have room for getByteSize bytes from offset.
        int currentOffset = offset;
        int n;

        for (EV3OperationListElement element : list) {
            n = element.copyBytesInto(buffer, currentOffset);
            currentOffset += n;
        }
        return currentOffset - offset;
    }

    public EV3OperationListElement get(int i) {
        return list.get(i);
    }

    @Override
    public int getByteSize() {
        int nBytes = 0;
        for (EV3OperationListElement element : list) {
            nBytes += element.getByteSize();
        }
        return nBytes;
    }

    public byte[] getBytes() {
        byte[] buffer = new byte[getByteSize()];
        copyBytesInto(buffer, 0);
        return buffer;
    }

    @Override
    public ArrayList<EV3Variable> getGlobalVariables() {
        ArrayList<EV3Variable> varList = new ArrayList<EV3Variable>();
        ArrayList<EV3Variable> newVars;
        for (EV3OperationListElement element : list) {
            newVars = element.getGlobalVariables();
            for (EV3Variable v : newVars) {
                // indexOf compares with equals, so a variable reached through several children is
                // listed only once.
                if (varList.indexOf(v) == -1) {
                    varList.add(v);
                }
            }
        }
        return varList;
    }

    @Override
    public ArrayList<EV3Variable> getLocalVariables() {
        ArrayList<EV3Variable> varList = new ArrayList<EV3Variable>();
        ArrayList<EV3Variable> newVars;
        for (EV3OperationListElement element : list) {
            newVars = element.getLocalVariables();
            for (EV3Variable v : newVars) {
                if (varList.indexOf(v) == -1) {
                    varList.add(v);
                }
            }
        }
        return varList;
    }

    @Override
    public ArrayList<EV3OperationListElement> getOperationTree() {
        // Returns the backing list itself, so any change made through it changes this list.
        return list;
    }

    @Override
    public void printProgramLines(CompilerLogger logger) {
        for (EV3OperationListElement element : list) {
            element.printProgramLines(logger);
        }
    }

    public int size() {
        return list.size();
    }

    /**
     * Compiles this list with a new DirectCommandCompiler on each call, then builds the command
     * with the given sequence number and reply flag.
     */
    public EV3DirectCommand toEV3DirectCommand(int sequenceNumber, boolean needReply) {

        DirectCommandCompiler compiler = new DirectCommandCompiler(null);
        compiler.compileSource(this);
        return compiler.createCommand(sequenceNumber, needReply);
    }
}
