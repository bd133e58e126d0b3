/*
 * Disables the button for the newly checked port in a weakly held motor's radio group; once that
 * motor is collected, checks are ignored.
 */
package com.alnolin.lms.ev3.retail.custom.component;

import android.widget.RadioGroup;

import java.lang.ref.WeakReference;

public class MotorCheckListener implements RadioGroup.OnCheckedChangeListener {

    private WeakReference<Motor> motorRef;

    public MotorCheckListener(Motor motor) {
        motorRef = new WeakReference<Motor>(motor);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Motor motor = motorRef.get();
        if (motor != null) {
            motor.disableButtonAt(PortButton.toPort(checkedId));
        }
    }
}
