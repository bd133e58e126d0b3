/*
 * Builds a program block that polls a color sensor's reflected-light reading until it crosses a
 * threshold in a chosen direction. setParams clamps the port and threshold, stores the direction
 * flag and regenerates the operation list. Every constructor and setter goes through it.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation.EV3ComparationType;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation.EV3InputDevice;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;

public class EV3OnBrickWaitReflectedLightBlock extends EV3BasicProgramBlock {
    /**
     * When true, the block waits for a reading above the threshold; when false, it waits for a
     * reading below it.
     */
    private boolean greaterThan;
    private int lightThreshold;
    private int port;
    public static final int DEFAULT_LIGHT_THRESHOLD = 50;
    public static final int DEFAULT_PORT = 2;
    public static final boolean DEFAULT_GREATER_THAN = false;

    public EV3OnBrickWaitReflectedLightBlock() {
        this(DEFAULT_PORT, DEFAULT_LIGHT_THRESHOLD, DEFAULT_GREATER_THAN);
    }

    public EV3OnBrickWaitReflectedLightBlock(int port, int lightThreshold, boolean greaterThan) {
        setParams(port, lightThreshold, greaterThan);
    }

    private void updateOperationList() {
        clear();
        EV3VariableFLOAT reflectedLightOut = new EV3VariableFLOAT(false, false);
        EV3JumpLabel jumpLabel = new EV3JumpLabel();
        // Each jump back lands before the read, so every comparison uses a fresh reading.
        add(jumpLabel);
        add(EV3InputOperation.readySI(this.port, EV3InputDevice.EV3_COL_REFLECT,
                                      new EV3VariableFLOAT[] { reflectedLightOut }));
        // The comparison is the negation of the exit condition: with greaterThan true it loops
        // while the reading is at most the threshold, and with false it loops while the reading is
        // at least the threshold. With threshold 50 and false, a reading of 60 loops and a reading
        // of 40 continues.
        add(EV3JumpOperation.jumpCompare(this.greaterThan ? EV3ComparationType.LTE : EV3ComparationType.GTE,
                                         reflectedLightOut, new EV3ConstantFLOAT(this.lightThreshold), jumpLabel));
    }

    public boolean getGreaterThan() {
        return this.greaterThan;
    }

    public int getLightThreshold() {
        return this.lightThreshold;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Sets the threshold and the direction together and keeps the current port.
     */
    public void setLightThreshold(int lightThreshold, boolean greaterThan) {
        setParams(this.port, lightThreshold, greaterThan);
    }

    public void setParams(int port, int lightThreshold, boolean greaterThan) {
        if (port > 3) {
            this.port = 3;
        } else if (port < 0) {
            this.port = 0;
        } else {
            this.port = port;
        }

        // The threshold is clamped to 0..100, so 120 becomes 100.
        if (lightThreshold > 100) {
            this.lightThreshold = 100;
        } else if (lightThreshold < 0) {
            this.lightThreshold = 0;
        } else {
            this.lightThreshold = lightThreshold;
        }

        this.greaterThan = greaterThan;
        updateOperationList();
    }

    public void setPort(int port) {
        setParams(port, this.lightThreshold, this.greaterThan);
    }
}
