package com.alnolin.lms.ev3.retail.analytics;

/**
 * Phases of the connection process that last a relatively extended period of time
 * and whose timing is tracked.
 */
public enum ConnectionPhase {

    /**
     * These values are used as keys in DeviceInfo's start-time map, so a phase can only be timed
     * once at a time.
     */
    SCANNING_FOR_EV3S("Showing scan dialog to user"),
    DOWNLOADING_PROGRAM_TO_EV3("Downloading program to EV3"),
    RETRIEVED_EV3_VERSIONS("Retrieved connected EV3 hardware, firmware and os version");

    private final String description;

    ConnectionPhase(String description) {
        this.description = description;
    }
}
