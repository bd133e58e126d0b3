/*
 * Names each step an EV3 Bluetooth connection attempt can report, pairing a readable description
 * with a flag for whether the step ends the attempt; DeviceInfo.logEvent takes these values with
 * optional parameters.
 */
package com.alnolin.lms.ev3.retail.analytics;

/**
 * Possible events that can occur during the connection process.
 * If the event terminates the current connection attempt, it is marked as terminal.
 */
public enum ConnectionEvent {

    START_OUT("Started connection process", false),
    BLUETOOTH_DISABLED("Conn. ended: Bluetooth was disabled", false),
    BLUETOOTH_ENABLING_FAILED("Conn. ended: Bluetooth enabling failed or was abandoned by user", true),
    BLUETOOTH_ENABLING_SUCCEEDED("In conn. process: Bluetooth enabling succeeded", false),
    BLUETOOTH_ENABLED("In conn. process: Bluetooth is enabled", false),
    SINGLE_EV3_IS_PAIRED("In conn. process: There was only one EV3 on the list of paired devices", false),
    SELECT_BETWEEN_NEARBY_EV3S("In conn. process: User is prompted to choose between", false),
    SELECTED_PAIRED_EV3("In conn. process: User chose to connect to an already paired EV3", false),
    SELECTED_UNPAIRED_EV3("In conn. process: User chose to connect to an unpaired EV3", false),
    SELECT_DIALOG_DISMISSED("Conn. ended: User chose to dismiss selection dialog", true),
    DETECTS_WRONG_MODE_DURING_PAIRING("Conn. ended: Wrong bluetooth mode detected during pairing", true),
    DETECTS_WRONG_MODE_DURING_CONNECT("Conn. ended: Wrong bluetooth mode detected during connect", true),
    /**
     * Not terminal: after a failed pairing the process goes on, unlike the wrong-mode cases above.
     */
    PAIRING_FAILED("In conn. process: Pairing process failed or abandoned by user", false),
    PAIRING_SUCCESS("In conn. process: An EV3 became paired", false),
    CONNECTION_SUCCESS("Conn. ended: Success! An EV3 became connected", true),
    CONNECTION_FAILED("Conn. ended: Failure! Connection failed for an unknown reason", true),
    /**
     * The lone semicolon closes the constant list so the fields and constructor can follow.
     */
    ;

    private final String description;
    private boolean terminal;

    /**
     * Enum constructors are implicitly private; each constant above supplies both arguments, and
     * the flag is set only here.
     */
    ConnectionEvent(String description, boolean terminal) {
        this.description = description;
        this.terminal = terminal;
    }
}
