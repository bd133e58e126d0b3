package com.alnolin.lms.ev3.retail.analytics;

import android.os.Build;
import android.util.Log;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableSTRING;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.protocol.Ev3Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A static accessor to various internal members that are necessary to build the device info.
 * 
 * Begin by calling requestVersions to update model version information.
 * 
 *
 */
public class DeviceInfo {

	private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * The system version information fetched from EV3.
     */
    public static String hardwareVersion = null;
    public static String firmwareVersion = null;
    public static String firmwareBuild = null;
    public static String osVersion = null;
    public static String osBuild = null;

    /**
     * The size category of the screen.
     */
    
    private static String screenSizeCategory;

    /**
     * The screen's size in pixels.
     */
    private static String screenSizePixels;

    /**
     * Holds start time of all application specific timing events, keyed by the event.
     */
    private static final Map<Enum, Long> eventStartTimes = new HashMap<Enum, Long>();
    /**
     * Built once when the class loads and reused for every request; the message itself gets a new
     * sequence number on each send.
     */
    private static final EV3OperationList versionOperations = buildVersionOperations();
    
    /**
     * Sends a direct command to the connected EV3 that reads the hardware, firmware
     * and os versions, and stores the reply.
     * 
     * <pre>
     *   offset  0: hardware version
     *   offset 11: firmware version
     *   offset 22: firmware build
     *   offset 33: os version
     *   offset 44: os build
     * </pre>
     */
    public static void requestVersions() {
    	// Does nothing while there is no connection, so the version fields keep their last values,
    	// or null if never read.
    	final Ev3Client client = Ev3Client.getInstance();
    	if (!client.isConnected()) return;

    	// The sequence number sent with the command must be the one awaited, so a reply to another
    	// command is not taken as this one.
    	final int sequence = client.nextSequence();
    	Ev3Message reply = null;
    	try {
    		client.send(versionOperations.toEV3DirectCommand(sequence, true).getBytes());
    		reply = client.awaitReply(sequence);
    	} catch (IOException e) {e.printStackTrace();} 

    	// On an I/O error, reply stays null and the fields are left unchanged.
    	if (reply != null) parseVersions(reply);
    }

    /**
     * Parse reply to <code>requestVersions</code> and update static class members
     * @param reply Received directly from EV3, parse by offset
     */
    private static void parseVersions(Ev3Message reply){
    	// Each field is read from a fixed 11-byte slot. Offsets 0, 11, 22, 33 and 44 match the
    	// order in which buildVersionOperations adds its five reads.
    	String hw = new String(reply.getPayload(0, 11));
    	String fw = new String(reply.getPayload(11, 11));
    	String build = new String(reply.getPayload(22, 11));
    	String os = new String(reply.getPayload(33, 11));
    	String osb = new String(reply.getPayload(44, 11));

    	// The text ends at the first NUL character. If a slot has no NUL, indexOf returns -1 and
    	// substring throws, so each slot must end with a zero byte.
    	hardwareVersion = hw.substring(0, hw.indexOf(0));
    	firmwareVersion = fw.substring(0, fw.indexOf(0));
    	firmwareBuild = build.substring(0, build.indexOf(0));
    	osVersion = os.substring(0, os.indexOf(0));
    	osBuild = osb.substring(0, osb.indexOf(0));

    	// Logs the whole report so that the newly read versions show up next to the Android device
    	// details.
    	for(Map.Entry<String, String> entry : buildDeviceReport().entrySet())
    		Log.d(TAG, entry.getKey() + " : " + entry.getValue());
    }

    /**
     * Event logging is disabled; this method does nothing.
     * @param event
     */
    public static void logEvent(ConnectionEvent event) {
        // A null parameter map is allowed by the two-argument overload.
        logEvent(event, null);
    }

    /**
     * Event logging is disabled; this method does nothing.
     * @param event
     * @param parameters this can be null
     */
    public static void logEvent(ConnectionEvent event, Map<String, String> parameters) {
    }

    /**
     * Start or stop the tracking of time spent on a specific event
     * @param startEvent is this the start or end of the timed event?
     */
    public static void trackEvent(ConnectionPhase event, Map<String, String> params,  boolean startEvent) {

        // The report is built and merged with params, but the shown code only uses it to hold the
        // duration entry.
        Map<String, String> finalParameters =  buildDeviceReport();
        if (params != null)
            finalParameters.putAll(params);

        if (startEvent) {

            // A second start for the same phase replaces the earlier start time, so only the
            // latest start is measured.
            eventStartTimes.put(event, System.currentTimeMillis());

        } else {

            // An end with no matching start is ignored and logs nothing.
            Long startTime = eventStartTimes.get(event);

            if (startTime != null) {

                // For example, a start at 1000 ms and an end at 3500 ms gives 2500.
                Long milliSeconds = System.currentTimeMillis() - startTime;

                finalParameters.put("Event duration in milliseconds", milliSeconds.toString());

                Log.d("FlurryAgent", "Milliseconds occurred: " + milliSeconds);

                // The start time is removed so that a repeated end for this phase does nothing
                // until the phase is started again.
                eventStartTimes.remove(event);
            }
        }
    }

    /**
     * Start or stop the tracking of time spent on a specific event
     * @param startEvent is this the start or end of the timed event?
     */
    public static void trackEventTiming(ConnectionPhase event, boolean startEvent) {
        trackEvent(event, null, startEvent);
    }

    /**
     * Collects device and EV3 version information.
     */
    private static Map<String, String> buildDeviceReport() {
        // Returns a new map on each call, so callers may add entries to it.
        Map<String, String> params = new HashMap<String, String>();

        params.put("Android version", Build.VERSION.RELEASE);
        params.put("Android version number", String.valueOf(Build.VERSION.SDK_INT));

        params.put("Device manufacturer", Build.MANUFACTURER);
        params.put("Device model id", Build.MODEL);

        if (screenSizeCategory != null)
            params.put("Device screen size category", screenSizeCategory);

        if (screenSizePixels != null)
            params.put("Device screen size pixels (x,y)", screenSizePixels);

        if (hardwareVersion != null)
            params.put("EV3 Brick hardware version", hardwareVersion);

        // The version and build are shown only as a pair, for example "V1" and "B2" become
        // "V1-B2".
        if (firmwareVersion != null && firmwareBuild != null)
            params.put("EV3 Brick firmware version-build", firmwareVersion + "-" + firmwareBuild);

        if (osVersion != null && osBuild != null)
            params.put("EV3 Brick os version-build", osVersion + "-" + osBuild);

        return params;
    }

    /**
     * Create EV3 operations that read the version information from the EV3.
     */
    private static EV3OperationList buildVersionOperations() {

        // There are five reads of 10 characters each. Their order sets the reply offsets that
        // parseVersions expects.
        final EV3OperationList operationList = new EV3OperationList();
        
        final EV3VariableSTRING hv = new EV3VariableSTRING(true, false, 10);
        final EV3VariableSTRING fv = new EV3VariableSTRING(true, false, 10);
        final EV3VariableSTRING fb = new EV3VariableSTRING(true, false, 10);
        final EV3VariableSTRING ov = new EV3VariableSTRING(true, false, 10);
        final EV3VariableSTRING ob = new EV3VariableSTRING(true, false, 10);
        
        operationList.add(EV3UIOperation.hardwareVersion(new EV3ConstantINT8(10), hv));
        operationList.add(EV3UIOperation.firmwareVersion(new EV3ConstantINT8(10), fv));
        operationList.add(EV3UIOperation.firmwareBuild(new EV3ConstantINT8(10), fb));
        operationList.add(EV3UIOperation.osVersion(new EV3ConstantINT8(10), ov));
        operationList.add(EV3UIOperation.osBuild(new EV3ConstantINT8(10), ob));
        
        return operationList;
    }
    
}
