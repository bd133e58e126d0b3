/*
 * Backs a vertical slider on the custom remote-control grid and turns its position into EV3
 * commands for one motor. makeView creates the slider view and registers this object as its
 * listener, so each move reaches onVerticalSliderPositionChanged, which stores the value, negated
 * when m1Invert is set. getWriteVarAllocations and getWriteVarValues pair that value with one INT8
 * variable, and getControlOperation emits operations that read the same variable to drive or stop
 * the motor on motorPort1. Port, brake and invert settings round-trip through getJsonString and
 * readFromJson.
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
import com.alnolin.lms.ev3.retail.custom.view.CustomVerticalSliderView;
import com.alnolin.lms.ev3.retail.custom.view.VerticalSliderListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomVerticalSliderWidget extends CustomControlWidgetObject
		implements VerticalSliderListener, I_RCEventWidget, I_RCMotorControlWidget, I_RCVarWriteWidget, I_RCWidget {
	/**
	 * Index of the on-tab program in the one-element blockSequences array.
	 */
	final static private int TAB_SEQUENCE = 0;

	private String name;

	@SuppressWarnings("unused")
	private boolean active, connected;

	/**
	 * Serialized names match the keys readFromJson reads back.
	 */
	@SerializedName("motorPort1")
	private int motorPort1 = 1;

	@SerializedName("m1Brake")
	private boolean m1Brake = false;
	@SerializedName("m1Invert")
	private boolean m1Invert = false;

	private int controlValue1;
	/**
	 * Bounds for callers, defaulting to -100..100 in the constructor; the stored value is not
	 * checked against them here.
	 */
	private int controlRange1Min, controlRange1Max;

	/**
	 * getEventPrograms hands out this array itself, so setOnTabProgram changes show through it.
	 */
	private EV3BlockSequence[] blockSequences = { new EV3BlockSequence() };
	private int[] sequenceEventCodes = null;
	private EV3OperationList controlOpList = null;

	private EV3VariableINT8 controlVar1 = new EV3VariableINT8(true, false);

	private I_RCEventWidgetListener rcEventListener;

	public CustomVerticalSliderWidget() {
		// Passes a fixed type code and a null id to the superclass.
		this(1, null);
	}

	private CustomVerticalSliderWidget(int type, String id) {
		super(type, id);

		controlVar1.setName("TouchPadControlVar1");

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
		// Rebuilt on each call from the current port and brake flag, and kept in controlOpList.
		controlOpList = new EV3OperationList();

		EV3JumpLabel label1a = new EV3JumpLabel(), label1b = new EV3JumpLabel();
		// jumpFalse on controlVar1 branches to label1a, where the motor stops with m1Brake;
		// otherwise the speed is set from the variable, the motor starts, and the jump to label1b
		// skips the stop.
		controlOpList.add(EV3JumpOperation.jumpFalse(controlVar1, label1a));
		controlOpList.add(EV3OutputOperation.speed(EV3OutputSelect.single(motorPort1), controlVar1));
		controlOpList.add(EV3OutputOperation.start(EV3OutputSelect.single(motorPort1)));
		controlOpList.add(EV3JumpOperation.jump(label1b));
		controlOpList.add(label1a);
		controlOpList.add(EV3OutputOperation.stop(EV3OutputSelect.single(motorPort1), m1Brake));
		controlOpList.add(label1b);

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
		return blockSequences;
	}

	@Override
	public String getJsonString(Gson serializer) {
		return serializer.toJson(this);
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
		// Single entry, index-aligned with the value returned by getWriteVarValues.
		return new int[] { controlVar1.getAllocation() };
	}

	@Override
	public int[] getWriteVarValues() {
		return new int[] { controlValue1 };
	}

	@Override
	public GridWidget makeView(Context context) {
		// A new view per call, tagged with this widget's id and wired back to this object.
		final CustomVerticalSliderView view = new CustomVerticalSliderView(context);
		view.setCustomControlObjectId(getWidgetObjectId());
		view.setOnVerticalSliderPositionChangedListener(this);
		return view;
	}

	@Override
	public void onVerticalSliderPositionChanged(int value1) {
		// For example, value1 = 30 with m1Invert set stores -30; nothing is sent from here.
		if (m1Invert) {
			controlValue1 = value1 * -1;
		} else {
			controlValue1 = value1;
		}
	}

	@Override
	public boolean readFromJson(JSONObject json) throws JSONException {
		// Each key is required; a missing one makes JSONObject throw JSONException, leaving
		// earlier fields already updated.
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

	public void setOnTabProgram(EV3BlockSequence sequence) {
		blockSequences[TAB_SEQUENCE] = sequence;
	}

	@Override
	public void setRCWidgetEventListener(I_RCEventWidgetListener listener) {
		rcEventListener = listener;
	}
}
