/*
 * Builds a program block that waits until a motor has turned a given number of degrees from where
 * it was when the block began. It reads the motor's degree count once as a baseline, then loops
 * rereading it until the absolute difference reaches the threshold. setParams clamps the port,
 * makes the threshold non-negative and rebuilds the list.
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
import com.alnolin.lms.ev3.compiler.operations.EV3MathOperation;

public class EV3OnBrickWaitRotationsBlock extends EV3BasicProgramBlock {
    private int port;
    private int rotationThreshold;
    private static final int DEFAULT_PORT = 0;
    private static final int DEFAULT_ROTATION_THRESHOLD = 45;

    public EV3OnBrickWaitRotationsBlock() {
        this(DEFAULT_PORT, DEFAULT_ROTATION_THRESHOLD);
    }

    /**
     * Calls setPort and then setRotationThreshold, so the list is built twice; the first build
     * uses the field's initial threshold of 0.
     */
    public EV3OnBrickWaitRotationsBlock(int port, int rotationThreshold) {
        setPort(port);
        setRotationThreshold(rotationThreshold);
    }

    private void updateOperationList() {
        clear();
        // startValue is read once, before the label, so every pass of the loop measures from the
        // same baseline.
        EV3VariableFLOAT startValue = new EV3VariableFLOAT(false, false);
        EV3VariableFLOAT opOutput1 = new EV3VariableFLOAT(false, false);
        EV3JumpLabel jumpLabel = new EV3JumpLabel();
        // motor degrees are read on the port offset by 16
        add(EV3InputOperation.readySI(this.port + 16, EV3InputDevice.M_MOTOR_DEG, new EV3VariableFLOAT[] { startValue }));
        add(jumpLabel);
        add(EV3InputOperation.readySI(this.port + 16, EV3InputDevice.M_MOTOR_DEG, new EV3VariableFLOAT[] { opOutput1 }));
        // Subtracting and then taking the absolute value makes turning in either direction count.
        // With a start of 100 and a current reading of 40, the result is 60.
        add(EV3MathOperation.subFLOAT(opOutput1, startValue, opOutput1));
        add(EV3MathOperation.abs(opOutput1, opOutput1));
        // Loops while the turned amount is below the threshold, so a threshold of 45 exits once
        // the motor has moved 45 degrees or more.
        add(EV3JumpOperation.jumpCompare(EV3ComparationType.LT, opOutput1,
                                         new EV3ConstantFLOAT(this.rotationThreshold), jumpLabel));
    }

    public int getPort() {
        return this.port;
    }

    public int getRotationThreshold() {
        return this.rotationThreshold;
    }

    public void setParams(int port, int rotationThreshold) {
        if (port < 0) {
            this.port = 0;
        } else if (port > 3) {
            this.port = 3;
        } else {
            this.port = port;
        }

        // A negative threshold is flipped, so -90 is stored as 90; its sign does not matter
        // because the loop compares an absolute value.
        if (rotationThreshold < 0) {
            this.rotationThreshold = -rotationThreshold;
        } else {
            this.rotationThreshold = rotationThreshold;
        }

        updateOperationList();
    }

    public void setPort(int port) {
        setParams(port, this.rotationThreshold);
    }

    public void setRotationThreshold(int rotationThreshold) {
        setParams(this.port, rotationThreshold);
    }
}
