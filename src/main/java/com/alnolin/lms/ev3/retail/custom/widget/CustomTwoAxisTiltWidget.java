/*
 * Backs a two-axis tilt control on the custom remote-control grid and turns its readings into EV3
 * commands for two motors. makeView builds the on-screen view and registers this object as its
 * listener, so each tilt change reaches onTwoAxisTiltChanged, which stores both values, negated
 * per motor when inversion is set. getWriteVarAllocations and getWriteVarValues pair those stored
 * values with two INT8 variables. getControlOperation emits operations that read the same
 * variables to drive or stop the motors on motorPort1 and motorPort2. Port, brake and invert
 * settings round-trip through getJsonString and readFromJson under matching keys.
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
import com.alnolin.lms.ev3.retail.custom.view.CustomTwoAxisTiltView;
import com.alnolin.lms.ev3.retail.custom.view.TwoAxisTiltListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomTwoAxisTiltWidget extends CustomControlWidgetObject
		implements TwoAxisTiltListener, I_RCEventWidget, I_RCMotorControlWidget, I_RCVarWriteWidget, I_RCWidget {
	/**
	 * Selects how getControlOperation drives the motors; the constructor starts in TANK.
	 */
	enum Mode {
		TANK, CAR;
	}

	/**
	 * Index of the on-tab program inside blockSequences, which holds a single entry.
	 */
	private final static int TAB_SEQUENCE = 0;

	private String name;

	@SuppressWarnings("unused")
	private boolean active, connected;

	/**
	 * The SerializedName keys match the keys readFromJson reads, so JSON produced by getJsonString
	 * can be read back into these six fields.
	 */
	@SerializedName("motorPort1")
	private int motorPort1 = 1;
	@SerializedName("motorPort2")
	private int motorPort2 = 2;

	@SerializedName("m1Brake")
	private boolean m1Brake = false;
	@SerializedName("m2Brake")
	private boolean m2Brake = false;
	@SerializedName("m1Invert")
	private boolean m1Invert = false;
	@SerializedName("m2Invert")
	private boolean m2Invert = false;

	/**
	 * Must not be null when getControlOperation runs, since a Java switch on a null enum throws
	 * NullPointerException.
	 */
	private Mode currentMode;

	/**
	 * Latest tilt values after inversion; getWriteVarValues reports them in the order
	 * controlValue1, controlValue2.
	 */
	private int controlValue1, controlValue2;
	/**
	 * Bounds exposed through the getters and setters below, defaulting to -100..100 in the
	 * constructor; onTwoAxisTiltChanged stores values without reference to them.
	 */
	private int controlRange1Min, controlRange1Max, controlRange2Min, controlRange2Max;

	/**
	 * getEventPrograms returns this same array, so a later setOnTabProgram replaces the entry seen
	 * through an array obtained earlier.
	 */
	private EV3BlockSequence[] blockSequences = { new EV3BlockSequence() };
	private int[] sequenceEventCodes = null;
	private EV3OperationList controlOpList = null;

	/**
	 * Variables the control operations read; their allocations pair with controlValue1 and
	 * controlValue2 in the write arrays.
	 */
	private EV3VariableINT8 controlVar1 = new EV3VariableINT8(true, false);
	private EV3VariableINT8 controlVar2;

	private I_RCEventWidgetListener rcEventListener;

	/**
	 * Passes a fixed type code and a null id to the superclass.
	 */
	public CustomTwoAxisTiltWidget() {
		this(6, null);
	}

	private CustomTwoAxisTiltWidget(int type, String id) {
		super(type, id);

		controlVar1.setName("TouchPadControlVar1");
		controlVar2 = new EV3VariableINT8(true, false);
		controlVar2.setName("TouchPadControlVar2");

		name = "Touchpad";
		connected = false;
		rcEventListener = null;
		controlRange1Min = -100;
		controlRange1Max = 100;
		controlRange2Min = -100;
		controlRange2Max = 100;
		currentMode = Mode.TANK;
	}

	@Override
	public I_RCWidget asI_RCWidget() {
		return this;
	}

	@Override
	public EV3OperationList getControlOperation() {
		// A new list is built on every call and also kept in controlOpList, so the result reflects
		// the ports, brake flags and mode current at that moment.
		controlOpList = new EV3OperationList();

		switch (currentMode) {
		case CAR:
			// car mode produces no motor operations
			break;
		case TANK:
		default:
			// For each motor, jumpFalse on its variable branches to the a-label, where the stop
			// with that motor's brake flag runs; otherwise the speed is set from the variable, the
			// motor starts, and the unconditional jump to the b-label skips the stop.
			EV3JumpLabel label1a = new EV3JumpLabel(), label1b = new EV3JumpLabel();
			controlOpList.add(EV3JumpOperation.jumpFalse(controlVar1, label1a));
			controlOpList.add(EV3OutputOperation.speed(EV3OutputSelect.single(motorPort1), controlVar1));
			controlOpList.add(EV3OutputOperation.start(EV3OutputSelect.single(motorPort1)));
			controlOpList.add(EV3JumpOperation.jump(label1b));
			controlOpList.add(label1a);
			controlOpList.add(EV3OutputOperation.stop(EV3OutputSelect.single(motorPort1), m1Brake));
			controlOpList.add(label1b);

			// Same pattern for the second motor, keyed on controlVar2 and motorPort2 with its own
			// labels.
			EV3JumpLabel label2a = new EV3JumpLabel(), label2b = new EV3JumpLabel();
			controlOpList.add(EV3JumpOperation.jumpFalse(controlVar2, label2a));
			controlOpList.add(EV3OutputOperation.speed(EV3OutputSelect.single(motorPort2), controlVar2));
			controlOpList.add(EV3OutputOperation.start(EV3OutputSelect.single(motorPort2)));
			controlOpList.add(EV3JumpOperation.jump(label2b));
			controlOpList.add(label2a);
			controlOpList.add(EV3OutputOperation.stop(EV3OutputSelect.single(motorPort2), m2Brake));
			controlOpList.add(label2b);
			break;
		}

		return controlOpList;
	}

	public int getControlValue1Max() {
		return controlRange1Max;
	}

	public int getControlValue1Min() {
		return controlRange1Min;
	}

	public int getControlValue2Max() {
		return controlRange2Max;
	}

	public int getControlValue2Min() {
		return controlRange2Min;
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

	public boolean getM2Invert() {
		return m2Invert;
	}

	public Mode getMode() {
		return currentMode;
	}

	public int getMotorport1() {
		return motorPort1;
	}

	public int getMotorport2() {
		return motorPort2;
	}

	public String getName() {
		return name;
	}

	public EV3BlockSequence getOnTabProgram() {
		return blockSequences[TAB_SEQUENCE];
	}

	@Override
	public int[] getWriteVarAllocations() {
		// Order must match getWriteVarValues: index 0 pairs controlVar1 with controlValue1, index
		// 1 pairs controlVar2 with controlValue2.
		return new int[] { controlVar1.getAllocation(), controlVar2.getAllocation() };
	}

	@Override
	public int[] getWriteVarValues() {
		return new int[] { controlValue1, controlValue2 };
	}

	@Override
	public GridWidget makeView(Context context) {
		// Each call yields a new view tagged with this widget's id and wired back to this object,
		// so its tilt changes update the stored values.
		final CustomTwoAxisTiltView view = new CustomTwoAxisTiltView(context);
		view.setCustomControlObjectId(getWidgetObjectId());
		view.setOnTwoAxisTiltChangedListener(this);
		return view;
	}

	@Override
	public void onTwoAxisTiltChanged(int value1, int value2) {
		// Inversion negates the raw value, e.g. value1 = 40 with m1Invert set stores -40; nothing
		// is sent from here, the value goes out through getWriteVarValues.
		if (m1Invert) {
			controlValue1 = value1 * -1;
		} else {
			controlValue1 = value1;
		}

		if (m2Invert) {
			controlValue2 = value2 * -1;
		} else {
			controlValue2 = value2;
		}
	}

	@Override
	public boolean readFromJson(JSONObject json) throws JSONException {
		// All six keys are required: JSONObject.getInt and getBoolean throw JSONException on a
		// missing key, and fields set before the throw keep their new values. Mode, name and
		// ranges are not read.
		motorPort1 = json.getInt("motorPort1");
		m1Brake = json.getBoolean("m1Brake");
		m1Invert = json.getBoolean("m1Invert");
		motorPort2 = json.getInt("motorPort2");
		m2Brake = json.getBoolean("m2Brake");
		m2Invert = json.getBoolean("m2Invert");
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

	public void setControlValue2Limits(int min, int max) {
		controlRange2Min = min;
		controlRange2Max = max;
	}

	@Override
	public void setEventCodes(int[] eventCodes) {
		sequenceEventCodes = eventCodes;
	}

	public void setM1Invert(boolean m1Invert) {
		this.m1Invert = m1Invert;
	}

	public void setM2Invert(boolean m2Invert) {
		this.m2Invert = m2Invert;
	}

	public void setMode(Mode mode) {
		currentMode = mode;
	}

	public void setMotorPort1(int motorPort1) {
		this.motorPort1 = motorPort1;
	}

	public void setMotorPort2(int motorPort2) {
		this.motorPort2 = motorPort2;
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
