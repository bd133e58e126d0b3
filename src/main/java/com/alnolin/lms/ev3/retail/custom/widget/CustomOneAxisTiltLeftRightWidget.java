/*
 * Runs one EV3 motor from a left-right tilt control. makeView builds the view and registers this
 * widget, so each tilt arrives in onOneAxisTiltLeftRightChanged and is kept in controlValue1,
 * sign-flipped when m1Invert is set. The arrays returned by getWriteVarAllocations and
 * getWriteVarValues link that value to controlVar1. getControlOperation emits code that reads
 * controlVar1 to start or stop the motor on motorPort1. getJsonString and readFromJson save and
 * load the motor settings.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.alnolin.lms.ev3.compiler.blocks.EV3BlockSequence;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation.EV3OutputSelect;
import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.view.CustomOneAxisTiltLeftRightView;
import com.alnolin.lms.ev3.retail.custom.view.OneAxisTiltLeftRightListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomOneAxisTiltLeftRightWidget extends CustomControlWidgetObject implements I_RCEventWidget, I_RCWidget,
        OneAxisTiltLeftRightListener, I_RCMotorControlWidget, I_RCVarWriteWidget {
	private static final int TAB_SEQUENCE = 0;
	private boolean active;
	private int[] sequenceEventCodes;
	private EV3OperationList controlOpList;

	/**
	 * Holds the tilt power as last reported, e.g. -25 stays -25 with m1Invert off and becomes 25
	 * with it on.
	 */
	private int controlValue1;
	private EV3VariableINT8 controlVar1 = new EV3VariableINT8(true, false);
	
	private I_RCEventWidgetListener rcEventListener;
	private EV3BlockSequence[] blockSequences;
	private String name;
	private boolean connected;
	private int controlRange1Min;
	private int controlRange1Max;

    /**
     * Keys shared with readFromJson; Gson also writes the other fields, but they are not read
     * back.
     */
    @SerializedName("motorPort1")
    private int motorPort1 = 1;

    @SerializedName("m1Brake")
    private boolean m1Brake = false;

    @SerializedName("m1Invert")
    private boolean m1Invert = false;
    
    public CustomOneAxisTiltLeftRightWidget() {
    	// Widget type 4.
    	this(4, null);
    }
    
    public CustomOneAxisTiltLeftRightWidget(int type, String id) {
    	super(type, id);

    	controlVar1.setName("TouchPadControlVar1");
    	
    	sequenceEventCodes = null;
    	
    	// Index TAB_SEQUENCE is the only slot; it starts filled so getOnTabProgram has a sequence
    	// before any setOnTabProgram.
    	blockSequences = new EV3BlockSequence[1];
    	blockSequences[0] = new EV3BlockSequence();

    	controlOpList = null;

    	name = "Touchpad";
    	
    	connected = false;
    	
    	rcEventListener = null;
    	
    	controlRange1Min = -100;
    	controlRange1Max = 100;
    }

	@Override
	public I_RCWidget asI_RCWidget() {
		return this;
	}

	@Override
	public EV3OperationList getControlOperation() {
		// Rebuilt on each call with new labels; motorPort1 and m1Brake are read now, so a later
		// change to them needs a new call.
		controlOpList = new EV3OperationList();
		EV3JumpLabel doneLabel = new EV3JumpLabel();
		EV3JumpLabel endLabel = new EV3JumpLabel();
		
		{
			// A branch on controlVar1 skips to doneLabel, where the motor stops; falling through
			// sets the speed from controlVar1, starts the motor, then jumps past the stop to
			// endLabel.
			controlOpList.add(EV3JumpOperation.jumpFalse(controlVar1, doneLabel));
			controlOpList.add(EV3OutputOperation.speed(EV3OutputSelect.single(motorPort1), controlVar1));
			controlOpList.add(EV3OutputOperation.start(EV3OutputSelect.single(motorPort1)));
		    controlOpList.add(EV3JumpOperation.jump(endLabel));
		    { //do the motor stop
                controlOpList.add(doneLabel);
                // m1Brake is passed straight to the stop operation as its brake setting.
                controlOpList.add(EV3OutputOperation.stop(EV3OutputSelect.single(motorPort1), m1Brake));
            }
		    controlOpList.add(endLabel);
		}

		return controlOpList;
	}

	public int getControlValue1Max() {
		return controlRange1Max;
	}

	public int getControlValue1Min() {
		return controlRange1Min;
	}

	@Override
	public EV3BlockSequence[] getEventPrograms() {
		// Not a copy: setOnTabProgram writes into this same array.
		return blockSequences;
	}

	@Override
	public String getJsonString(Gson saveE) {

		return saveE.toJson(this);
	}

	public boolean getM1Invert() {
		return m1Invert;
	}

	public int getMotorport1() {
		return motorPort1;
	}
	
	public String getName() {
		return name;
	}
	
	public EV3BlockSequence getOnTabProgram() {
		return blockSequences[TAB_SEQUENCE];
	}
	
	@Override
	public int[] getWriteVarAllocations() {
		
		// Single-element arrays; index 0 here matches index 0 of getWriteVarValues.
		return new int[]{controlVar1.getAllocation()};
	}

	@Override
	public int[] getWriteVarValues() {

		return new int[]{controlValue1};
	}

	@Override
	public GridWidget makeView(Context context) {
		CustomOneAxisTiltLeftRightView view = new CustomOneAxisTiltLeftRightView(context);
		view.setCustomControlObjectId(this.getWidgetObjectId());
		// Each call makes a new view wired to this widget, and every such view writes into the
		// same controlValue1.
		view.setOnOneAxisTiltLeftRightChangedListener(this);

		return view;
	}

    @Override
	public void onOneAxisTiltLeftRightChanged(int power) {
    	if( m1Invert ) {
    		controlValue1 = (power * -1);
    	} else {
    		controlValue1 = power;
    	}
    }

    @Override
	public boolean readFromJson(JSONObject json) throws JSONException {
    	// Reading stops at the first missing or unconvertible key with a JSONException, and
    	// earlier assignments stay in place.
    	motorPort1 = json.getInt("motorPort1");
    	m1Brake = json.getBoolean("m1Brake");
    	m1Invert = json.getBoolean("m1Invert");

    	return true;
	}

	
	@Override
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setControlValue1Limits(int min, int max) {
		controlRange1Min = min;
		controlRange1Max = max;
	}

	@Override
	public void setEventCodes(int[] eventCodes) {
		sequenceEventCodes = eventCodes;
	}

	public void setM1Invert(boolean m1Invert) {
		this.m1Invert = m1Invert;
	}

	public void setMotorPort1(int motorPort1) {
		this.motorPort1 = motorPort1;
	}

	public void setName(String name) {
		this.name = name;
		
	}
	
	public void setOnTabProgram(EV3BlockSequence onTapProgram) {
		blockSequences[TAB_SEQUENCE] = onTapProgram;
	}

	@Override
	public void setRCWidgetEventListener(I_RCEventWidgetListener rcEventListener) {
		this.rcEventListener = rcEventListener;
	}
}
