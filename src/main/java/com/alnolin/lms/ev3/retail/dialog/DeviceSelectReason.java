/*
 * The two cases startConnect passes to the list: no paired brick, or several.
 */
package com.alnolin.lms.ev3.retail.dialog;

/** Why the user is asked to choose an EV3. */
public enum DeviceSelectReason {
	NO_PBRICKS_IS_PAIRED,
	MORE_THAN_ONE_IS_PAIRED,
}
