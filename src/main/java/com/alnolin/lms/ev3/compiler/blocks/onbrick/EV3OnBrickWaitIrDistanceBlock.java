/*
 * Builds a program block that polls the infrared sensor's proximity reading and waits until it
 * falls below a threshold. The constructor and setters all route through setParams, which clamps
 * both inputs and rebuilds the operation list from the current fields.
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

public class EV3OnBrickWaitIrDistanceBlock extends EV3BasicProgramBlock {
    private int distanceThreshold;
    private int port;
    private static final int DEFAULT_DISTANCE_THRESHOLD = 25;
    public static final int DEFAULT_PORT = 3;

    public EV3OnBrickWaitIrDistanceBlock() {
        this(DEFAULT_PORT, DEFAULT_DISTANCE_THRESHOLD);
    }

    public EV3OnBrickWaitIrDistanceBlock(int port, int distanceThreshold) {
        setParams(port, distanceThreshold);
    }

    /**
     * Rebuilds from scratch: clear() drops the previous operations before the read-and-compare
     * loop is emitted again.
     */
    private void updateOperationList() {
        clear();
        EV3VariableFLOAT distanceOut = new EV3VariableFLOAT(false, false);
        EV3JumpLabel jumpLabel = new EV3JumpLabel();
        add(jumpLabel);
        add(EV3InputOperation.readySI(this.port, EV3InputDevice.EV3_IR_PROX, new EV3VariableFLOAT[] { distanceOut }));
        // Jumps back to the label while the distance is at least the threshold. With threshold 25,
        // a reading of 30 loops again and a reading of 20 lets the program continue.
        add(EV3JumpOperation.jumpCompare(EV3ComparationType.GTE, distanceOut, new EV3ConstantFLOAT(this.distanceThreshold), jumpLabel));
    }

    public int getDistanceThreshold() {
        return this.distanceThreshold;
    }

    public int getPort() {
        return this.port;
    }

    public void setDistanceThreshold(int distanceThreshold) {
        setParams(this.port, distanceThreshold);
    }

    public void setParams(int port, int distanceThreshold) {
        if (port > 3) {
            this.port = 3;
        } else if (port < 0) {
            this.port = 0;
        } else {
            this.port = port;
        }

        // The threshold is clamped to 0..100, so 150 becomes 100 and -5 becomes 0, in the same way
        // the port is clamped to 0..3 above.
        if (distanceThreshold < 0) {
            this.distanceThreshold = 0;
        } else if (distanceThreshold > 100) {
            this.distanceThreshold = 100;
        } else {
            this.distanceThreshold = distanceThreshold;
        }

        updateOperationList();
    }

    public void setPort(int port) {
        setParams(port, this.distanceThreshold);
    }
}
