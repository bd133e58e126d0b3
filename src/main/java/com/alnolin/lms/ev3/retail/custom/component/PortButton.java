/*
 * Maps port indices 0 to 3 to the four port button view ids and back; any other input throws a
 * RuntimeException in either direction.
 */
package com.alnolin.lms.ev3.retail.custom.component;

import com.alnolin.mindstorms.robotcommander.R;

public enum PortButton {
    BUTTON_A(0),
    BUTTON_B(1),
    BUTTON_C(2),
    BUTTON_D(3);

    private int index;

    private PortButton(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * For example port 2 gives R.id.btn_c, and toPort turns that id back into 2.
     */
    public static int toViewId(int port) {
        switch (port) {
            case 0: return R.id.btn_a;
            case 1: return R.id.btn_b;
            case 2: return R.id.btn_c;
            case 3: return R.id.btn_d;
            default: throw new RuntimeException("Unknown viewId for port: " + port);
        }
    }

    /**
     * Indices come from the enum constants, so the two maps stay inverse.
     */
    public static int toPort(int viewId) {
        switch (viewId) {
            case R.id.btn_a: return BUTTON_A.getIndex();
            case R.id.btn_b: return BUTTON_B.getIndex();
            case R.id.btn_c: return BUTTON_C.getIndex();
            case R.id.btn_d: return BUTTON_D.getIndex();
            default: throw new RuntimeException("Unknown button for viewId: " + viewId);
        }
    }

}
