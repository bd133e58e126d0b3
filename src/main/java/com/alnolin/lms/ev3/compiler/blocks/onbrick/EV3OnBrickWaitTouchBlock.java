/*
 * Builds a program block that polls a touch sensor until it is pressed, released, or pressed and
 * then released. Each loop reads the port, converts the float reading to an 8-bit value and jumps
 * back until that value matches the target. Bumped mode chains two such loops. setParams clamps
 * the port and mode and rebuilds the operation list from them.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation.EV3ComparationType;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;

public class EV3OnBrickWaitTouchBlock extends EV3BasicProgramBlock {
    /**
     * Always in 0..2 after setParams, because out-of-range values snap to the nearer end: 5
     * becomes MODE_BUMPED and -1 becomes MODE_PRESSED.
     */
    private int mode;
    private int port;

    public static final int MODE_PRESSED = 0;
    public static final int MODE_RELEASED = 1;
    public static final int MODE_BUMPED = 2;
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_PORT = 0;

    public EV3OnBrickWaitTouchBlock() {
        this(DEFAULT_PORT, DEFAULT_MODE);
    }

    /**
     * setPort first rebuilds with the field's initial mode of 0, and setMode then rebuilds again
     * with the requested mode.
     */
    public EV3OnBrickWaitTouchBlock(int port, int mode) {
        setPort(port);
        setMode(mode);
    }

    private void updateOperationList() {
        clear();
        EV3VariableFLOAT actualValue = new EV3VariableFLOAT(false, false);
        EV3VariableINT8 recognizedValue = new EV3VariableINT8(false, false);
        EV3JumpLabel jumpLabel = new EV3JumpLabel();
        add(jumpLabel);
        // A null device reads the port with the sensor's own type and mode.
        add(EV3InputOperation.readySI(this.port, null, new EV3VariableFLOAT[] { actualValue }));
        // The reading is moved into an INT8 so that it can be compared with the byte constants 0
        // and 1.
        add(EV3MoveOperation.move(actualValue, recognizedValue));

        switch (this.mode) {
            // Released mode loops until the value is 0.
            case MODE_RELEASED:
                add(EV3JumpOperation.jumpCompare(EV3ComparationType.NEQ, recognizedValue,
                                                 new EV3ConstantINT8((byte) 0), jumpLabel));
                break;
            case MODE_BUMPED:
                // wait for press, then wait for release
                add(EV3JumpOperation.jumpCompare(EV3ComparationType.NEQ, recognizedValue,
                                                 new EV3ConstantINT8((byte) 1), jumpLabel));
                // A second label makes the release loop repeat only its own read and not the press
                // wait before it.
                EV3JumpLabel jumpLabel2 = new EV3JumpLabel();
                add(jumpLabel2);
                add(EV3InputOperation.readySI(this.port, null, new EV3VariableFLOAT[] { actualValue }));
                add(EV3MoveOperation.move(actualValue, recognizedValue));
                add(EV3JumpOperation.jumpCompare(EV3ComparationType.NEQ, recognizedValue,
                                                 new EV3ConstantINT8((byte) 0), jumpLabel2));
                break;
            // The default branch handles MODE_PRESSED, the only value left after clamping, and
            // loops until the value is 1.
            default:
                add(EV3JumpOperation.jumpCompare(EV3ComparationType.NEQ, recognizedValue,
                                                 new EV3ConstantINT8((byte) 1), jumpLabel));
        }
    }

    public int getMode() {
        return this.mode;
    }

    public int getPort() {
        return this.port;
    }

    public void setMode(int mode) {
        setParams(this.port, mode);
    }

    public void setParams(int port, int mode) {
        if (port < 0) {
            this.port = 0;
        } else if (port > 3) {
            this.port = 3;
        } else {
            this.port = port;
        }

        if (mode < MODE_PRESSED) {
            this.mode = MODE_PRESSED;
        } else if (mode > MODE_BUMPED) {
            this.mode = MODE_BUMPED;
        } else {
            this.mode = mode;
        }

        updateOperationList();
    }

    public void setPort(int port) {
        setParams(port, this.mode);
    }
}
