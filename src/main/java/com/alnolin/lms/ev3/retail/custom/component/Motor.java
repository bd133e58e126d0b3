/*
 * Holds one motor's port and on/off flag, kept in step with a checkbox and port radio group the
 * caller attaches; updateViews pushes the stored values back into both views. Radio changes update
 * the port first and then go to an optional extra listener. Only the port and flag cross a parcel,
 * so views and listener must be attached again after restoring.
 */
package com.alnolin.lms.ev3.retail.custom.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

public class Motor implements Parcelable, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private CompoundButton checkBox;
    private RadioGroup radioGroup;
    private RadioGroup.OnCheckedChangeListener listener;

    private int port = PortButton.BUTTON_A.getIndex();
    private boolean checked = true;

    public Motor() {
        // Used by CREATOR
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCheckBox(CompoundButton checkBox) {
        this.checkBox = checkBox;
        this.checkBox.setOnCheckedChangeListener(this);
    }

    public void setListener(RadioGroup.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setRadioGroup(RadioGroup radioGroup) {
        this.radioGroup = radioGroup;
        this.radioGroup.setOnCheckedChangeListener(this);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Assumes the group's children are in port order A to D: the child whose index equals port is
     * disabled and all others re-enabled, so at most one is off at a time; port 2 disables the
     * third child.
     */
    public void disableButtonAt(int port) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            if (i == port) {
                radioGroup.getChildAt(i).setEnabled(false);
            } else {
                radioGroup.getChildAt(i).setEnabled(true);
            }
        }
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Needs both views attached; checking a new radio button fires onCheckedChanged, which also
     * reaches the extra listener.
     */
    public void updateViews() {
        radioGroup.check(PortButton.toViewId(port));
        checkBox.setChecked(checked);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        this.checked = checked;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        port = PortButton.toPort(checkedId);

        if (listener != null) {
            listener.onCheckedChanged(group, checkedId);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, port then flag as 1 or 0, must match the reads in createFromParcel.
        dest.writeInt(port);
        dest.writeInt(checked ? 1 : 0);
    }

    public static final Parcelable.Creator<Motor> CREATOR
            = new Parcelable.Creator<Motor>() {
        public Motor createFromParcel(Parcel in) {
            Motor motor = new Motor();
            motor.setPort(in.readInt());
            motor.setChecked(in.readInt() == 1);
            return motor;
        }

        public Motor[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };
}
