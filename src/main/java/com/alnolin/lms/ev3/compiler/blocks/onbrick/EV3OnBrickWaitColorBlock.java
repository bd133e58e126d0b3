/*
 * Builds a program block that polls a color sensor until it reports a chosen color. The
 * constructors and both setters all go through setParams, which clamps the port, stores the color
 * and regenerates the whole operation list. The list therefore always matches the current fields.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.operations.EV3CompareOperation.EV3ComparationType;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation.EV3Color;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation.EV3InputDevice;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;

public class EV3OnBrickWaitColorBlock extends EV3BasicProgramBlock {
    private EV3Color color;
    private int port;
    public static final EV3Color DEFAULT_COLOR = EV3Color.GREEN;
    public static final int DEFAULT_PORT = 2;

    public EV3OnBrickWaitColorBlock() {
        this(DEFAULT_PORT, DEFAULT_COLOR);
    }

    public EV3OnBrickWaitColorBlock(int port, EV3Color color) {
        setParams(port, color);
    }

    /**
     * Clears the old operations first, so a rebuild replaces the list rather than appending to it;
     * a fresh variable and label are made each time.
     */
    private void updateOperationList() {
        clear();
        EV3VariableFLOAT colorOut = new EV3VariableFLOAT(false, false);
        EV3JumpLabel jumpLabel = new EV3JumpLabel();
        // The label sits before the read, so each jump back takes a new reading; the loop ends
        // only once the reading equals the color's code.
        add(jumpLabel);
        add(EV3InputOperation.readySI(this.port, EV3InputDevice.EV3_COL_COLOR,
                                      new EV3VariableFLOAT[] { colorOut }));
        add(EV3JumpOperation.jumpCompare(EV3ComparationType.NEQ, colorOut,
                                         new EV3ConstantFLOAT(this.color.getCode()), jumpLabel));
    }

    public EV3Color getColor() {
        return this.color;
    }

    public int getPort() {
        return this.port;
    }

    public void setColor(EV3Color color) {
        setParams(this.port, color);
    }

    /**
     * The port is clamped to 0..3, so 5 becomes 3 and -1 becomes 0. The color must be non-null
     * because updateOperationList calls getCode on it.
     */
    public void setParams(int port, EV3Color color) {
        if (port > 3) {
            this.port = 3;
        } else if (port < 0) {
            this.port = 0;
        } else {
            this.port = port;
        }

        this.color = color;
        updateOperationList();
    }

    public void setPort(int port) {
        setParams(port, this.color);
    }
}
