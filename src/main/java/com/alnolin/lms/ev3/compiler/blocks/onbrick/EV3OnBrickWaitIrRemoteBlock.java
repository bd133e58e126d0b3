/*
 * Builds a program block that polls the infrared sensor in remote mode until a chosen button code
 * is reported. setParams is the single path for the constructor and setters: it clamps the port to
 * 0..3, stores the button and rebuilds the operation list. The nested enum maps each button name
 * to the integer code that the comparison uses.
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

public class EV3OnBrickWaitIrRemoteBlock extends EV3BasicProgramBlock {
    private EV3IrRemoteButton button;
    private int port;
    public static final EV3IrRemoteButton DEFAULT_BUTTON = EV3IrRemoteButton.UPPER_LEFT;
    public static final int DEFAULT_PORT = 3;

    public EV3OnBrickWaitIrRemoteBlock() {
        this(DEFAULT_PORT, DEFAULT_BUTTON);
    }

    public EV3OnBrickWaitIrRemoteBlock(int port, EV3IrRemoteButton button) {
        setParams(port, button);
    }

    private void updateOperationList() {
        clear();
        // The remote read fills four output variables, and the comparison below uses only
        // opOutput, the first of them.
        EV3VariableFLOAT opOutput = new EV3VariableFLOAT(false, false);
        EV3VariableFLOAT opOutput1 = new EV3VariableFLOAT(false, false);
        EV3VariableFLOAT opOutput2 = new EV3VariableFLOAT(false, false);
        EV3VariableFLOAT opOutput3 = new EV3VariableFLOAT(false, false);
        EV3JumpLabel jumpLabel = new EV3JumpLabel();
        add(jumpLabel);
        add(EV3InputOperation.readySI(this.port, EV3InputDevice.EV3_IR_REMOTE,
                                      new EV3VariableFLOAT[] { opOutput, opOutput1, opOutput2, opOutput3 }));
        // Loops back to the label while opOutput differs from the button code. For UPPER_LEFT, the
        // program continues once the reading is 1.
        add(EV3JumpOperation.jumpCompare(EV3ComparationType.NEQ, opOutput,
                                         new EV3ConstantFLOAT(this.button.getCode()), jumpLabel));
    }

    public EV3IrRemoteButton getButton() {
        return this.button;
    }

    public int getPort() {
        return this.port;
    }

    public void setButton(EV3IrRemoteButton button) {
        setParams(this.port, button);
    }

    /**
     * The button must be non-null because updateOperationList calls getCode on it. Ports above 3
     * become 3 and ports below 0 become 0.
     */
    public void setParams(int port, EV3IrRemoteButton button) {
        if (port > 3) {
            this.port = 3;
        } else if (port < 0) {
            this.port = 0;
        } else {
            this.port = port;
        }

        this.button = button;
        updateOperationList();
    }

    public void setPort(int port) {
        setParams(port, this.button);
    }

    /**
     * Codes run from 0 to 10 in declaration order and are passed to the comparison as float
     * constants.
     */
    public enum EV3IrRemoteButton {
        NO_BUTTON(0),
        UPPER_LEFT(1),
        LOWER_LEFT(2),
        UPPER_RIGHT(3),
        LOWER_RIGHT(4),
        BEAKON_BUTTON(5),
        BUTTON6(6),
        BUTTON7(7),
        BUTTON8(8),
        BUTTON9(9),
        BUTTON10(10);

        private int code;

        EV3IrRemoteButton(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
