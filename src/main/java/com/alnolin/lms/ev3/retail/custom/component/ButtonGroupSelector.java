/*
 * Keeps a port index, default A, in step with a radio group of port buttons. After setRadioGroup
 * registers this as listener, user picks update the port and applySelection checks the stored
 * port's button.
 */
package com.alnolin.lms.ev3.retail.custom.component;

import android.widget.RadioGroup;

public class ButtonGroupSelector implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup radioGroup;
    private int port = PortButton.BUTTON_A.getIndex();

    public void applySelection() {
        radioGroup.check(PortButton.toViewId(port));
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRadioGroup(RadioGroup radioGroup) {
        this.radioGroup = radioGroup;
        this.radioGroup.setOnCheckedChangeListener(this);
    }

    public int getPort() {
        return port;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        port = PortButton.toPort(checkedId);
    }

}
