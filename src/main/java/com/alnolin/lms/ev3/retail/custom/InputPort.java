package com.alnolin.lms.ev3.retail.custom;

public enum InputPort {
    I(1),
    II(2),
    III(3),
    IV(4);

    private int portNumber;

    private InputPort(int portNumber) {
        this.portNumber = portNumber;
    }
}
