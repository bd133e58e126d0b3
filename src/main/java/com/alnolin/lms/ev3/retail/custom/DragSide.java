/*
 * Four named sides, each holding a quadrant number from 1 to 4.
 */
package com.alnolin.lms.ev3.retail.custom;

public enum DragSide {
    I(1),
    II(2),
    III(3),
    IV(4);

    private int quadrant;

    private DragSide(int quadrant) {
        this.quadrant = quadrant;
    }
}
