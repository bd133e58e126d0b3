/*
 * Declares an empty class with no fields or methods.
 */
package com.alnolin.lms.ev3.protocol;

public class Ev3Marker {
}
