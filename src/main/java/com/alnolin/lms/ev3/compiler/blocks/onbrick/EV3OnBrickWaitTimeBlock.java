/*
 * Builds a program block that pauses for a fixed time using timer operations; setTime clamps
 * negative times to 0 and rebuilds the list.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT32;
import com.alnolin.lms.ev3.compiler.operations.EV3MoveOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3TimerOperation;

public class EV3OnBrickWaitTimeBlock extends EV3BasicProgramBlock {
    private int time;
    public static final int DEFAULT_TIME = 1000;

    public EV3OnBrickWaitTimeBlock() {
        this(DEFAULT_TIME);
    }

    public EV3OnBrickWaitTimeBlock(int time) {
        setTime(time);
    }

    private void updateOperationList() {
        clear();
        EV3VariableINT32 timeVar = new EV3VariableINT32(false,false);
        // The wait and the ready are given this same reference, which links the two timer
        // operations, so they must stay in this order.
        EV3VariableINT32 timerReference = new EV3VariableINT32(false, false);

        // The time is copied into timeVar because the wait takes that variable rather than the
        // constant.
        add(EV3MoveOperation.move(new EV3ConstantINT32(this.time), timeVar));
        add(EV3TimerOperation.wait(timeVar,timerReference));
        add(EV3TimerOperation.ready(timerReference));
    }

    public int getTime() {
        return this.time;
    }

    public void setTime(int time) {
        if (time < 0) {
            this.time = 0;
        } else {
            this.time = time;
        }

        updateOperationList();
    }
}
