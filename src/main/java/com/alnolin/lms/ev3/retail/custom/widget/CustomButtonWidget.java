/*
 * Drives one motor from a push button. Touching sets controlValue1 to 100, or -100 when inverted.
 * Releasing zeroes it at once, or after mDuration seconds through ButtonRunnable.
 * getWriteVarAllocations and getWriteVarValues pair controlVar1's allocation with that value, and
 * getControlOperation builds the list that runs the motor at that speed or stops it when the value
 * is zero. The settings are written to Gson through ButtonConfig and read back by readFromJson
 * using the same key strings.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.alnolin.lms.ev3.compiler.blocks.EV3BlockSequence;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation;
import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.view.CustomButtonView;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomButtonWidget extends CustomControlWidgetObject implements View.OnTouchListener,
		View.OnClickListener, I_RCMotorControlWidget, I_RCEventWidget,

		I_RCVarWriteWidget, I_RCWidget

{
	/**
	 * Index of the only entry in blockSequences, used by the tab program accessors.
	 */
	private static final int TAB_SEQUENCE = 0;

	private int controlRange1Min;

	private EV3VariableINT8 controlVar1;

	/**
	 * Package-private so ButtonRunnable can zero it; onTouch sets only -100, 0 or 100.
	 */
	int controlValue1;

	/**
	 * Created on the first timed release and reused, so ACTION_DOWN can cancel the same pending
	 * reset with removeCallbacks.
	 */
	private Runnable mRunnable;

	private Thread mThread;

	@SerializedName(SAVE_STATE_MOTOR_1_PORT)
	public int motorPort1;

	@SerializedName(SAVE_STATE_MOTOR_1_BRAKE)
	public boolean m1Brake;

	@SerializedName(SAVE_STATE_MOTOR_1_INVERT)
	public boolean m1Invert;

	/**
	 * Seconds to keep the value after release; 0 or less resets it at once.
	 */
	@SerializedName(SAVE_STATE_MOTOR_1_DURATION)
	private double mDuration;

	private String name;

	private boolean active;

	private boolean connected;

	private int[] sequenceEventCodes;

	private EV3OperationList controlOpList;

	private I_RCEventWidgetListener rcEventListener;

	private EV3BlockSequence[] blockSequences;

	private int controlRange1Max;

	public CustomButtonWidget() {
		// Passes type 3 and a null id to the superclass.
		this(3, null);
	}

	private CustomButtonWidget(int type, String id) {
		super(type, id);

		this.blockSequences = new EV3BlockSequence[1];
		this.blockSequences[TAB_SEQUENCE] = new EV3BlockSequence();
		this.sequenceEventCodes = null;
		this.controlOpList = null;

		this.controlVar1 = new EV3VariableINT8(true, false);
		this.controlVar1.setName("TouchPadControlVar1");
		
		this.motorPort1 = 1;
		this.m1Brake = false;
		this.m1Invert = false;
		this.mDuration = 0;
		this.name = "Touchpad";
		this.connected = false;
		this.rcEventListener = null;

		// The limits are only stored and returned here; onTouch does not apply them.
		this.controlRange1Min = -100;
		this.controlRange1Max = 100;
	}

	@Override
	public I_RCWidget asI_RCWidget() {
		return this;
	}

	@Override
	public EV3OperationList getControlOperation() {
		// Each call builds a fresh list and replaces controlOpList.
		this.controlOpList = new EV3OperationList();
		EV3JumpLabel controlPad_zero = new EV3JumpLabel();
		EV3JumpLabel controlPad_end = new EV3JumpLabel();
		// When controlVar1 tests false the jump skips to the stop branch. Otherwise speed and
		// start run, and the unconditional jump passes over the stop.
		controlOpList.add(EV3JumpOperation.jumpFalse(controlVar1, controlPad_zero));

		controlOpList.add(EV3OutputOperation.speed(EV3OutputOperation.EV3OutputSelect.single(motorPort1), controlVar1));
		controlOpList.add(EV3OutputOperation.start(EV3OutputOperation.EV3OutputSelect.single(motorPort1)));
		controlOpList.add(EV3JumpOperation.jump(controlPad_end));

		controlOpList.add(controlPad_zero);

		// m1Brake picks braking or coasting when the value is zero.
		controlOpList.add(EV3OutputOperation.stop(EV3OutputOperation.EV3OutputSelect.single(motorPort1), m1Brake));
		controlOpList.add(controlPad_end);

		return controlOpList;
	}

	public int getControlValue1Max() {
		return this.controlRange1Max;
	}
	public int getControlValue1Min() {
		return this.controlRange1Min;
	}
	
		public double getDuration() {
			return this.mDuration;
		}
	
	@Override
	public EV3BlockSequence[] getEventPrograms() {
		return this.blockSequences;
	}

	@Override
	public String getJsonString(Gson json) {

		// mId and mType come from the superclass; the field order matches the ButtonConfig
		// constructor, not the declaration order.
		ButtonConfig buttonSaveState = new ButtonConfig(this.mId, this.mType, mDuration, motorPort1, m1Brake, m1Invert);

		String sSaveState = json.toJson(buttonSaveState);
		return sSaveState;
	}

	public boolean getM1Invert() {
		return this.m1Invert;
	}

	public int getMotorport1() {
		return this.motorPort1;
	}

	public String getName() {
		return this.name;
	}

	public EV3BlockSequence getOnTabProgram() {
		return this.blockSequences[TAB_SEQUENCE];
	}

	@Override
	public int[] getWriteVarAllocations() {
		// One-element arrays whose index 0 matches getWriteVarValues, pairing the variable slot
		// with its value.
		return new int[] { this.controlVar1.getAllocation() };
	}

	@Override
	public int[] getWriteVarValues() {
		return new int[] { this.controlValue1 };
	}

	@Override
	public GridWidget makeView(Context context) {
		CustomButtonView v = new CustomButtonView(context);
		v.setCustomControlObjectId(this.getWidgetObjectId());
		// The widget handles this view's touches, which is what updates controlValue1.
		v.setOnTouchListener(this);
		return v;
	}

	// ================================
	// android.view.View.OnClickListener
	@Override
	public void onClick(View v) {
		// No clicking. All action is handled on touch down/up.
	}

	// =================================
	// android.view.View.OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// getAction is not masked, so multi-pointer actions match no case and leave the value
		// unchanged.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Cancels a pending timed reset, so an earlier release cannot zero the value during
			// the new press.
			if (mRunnable != null) {
				v.removeCallbacks(mRunnable);
			}
			if (m1Invert)
			{
				controlValue1 = -100;
			}
			else
			{
				controlValue1 = 100;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {

			break;
		}
		case MotionEvent.ACTION_UP: {
			if (mDuration > 0) {
				if (mRunnable == null) {
					mRunnable = new ButtonRunnable(v, this);
				}
				// Example: mDuration 1.5 gives a 1500 ms delay before ButtonRunnable sets the
				// value to 0; the cast truncates fractions of a millisecond.
				v.postDelayed(mRunnable, (long) (mDuration * 1000));
			} else {
				controlValue1 = 0;
			}

			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			controlValue1 = 0;
			break;
		}
		}
		// Returning false leaves the event to the view's own handling as well.
		return false;
	}

	@Override
	public boolean readFromJson(JSONObject json) throws JSONException {
		// Each getter throws JSONException if its key is absent, and fields already assigned keep
		// their new values. id and type are not read here.
		this.motorPort1 = json.getInt(SAVE_STATE_MOTOR_1_PORT);

		this.m1Brake = json.getBoolean(SAVE_STATE_MOTOR_1_BRAKE);
		this.m1Invert = json.getBoolean(SAVE_STATE_MOTOR_1_INVERT);
		this.mDuration = json.getDouble(SAVE_STATE_MOTOR_1_DURATION);

		return true;
	}

	@Override
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setControlValue1Limits(int min, int max) {
		this.controlRange1Min = min;
		this.controlRange1Max = max;
	}
	public void setDuration(double duration) {
		this.mDuration = duration;
	}

	@Override
	public void setEventCodes(int[] eventCodes) {
		this.sequenceEventCodes = eventCodes;
	}

	public void setM1Invert(boolean invert) {
		this.m1Invert = invert;
	}

	public void setMotorPort1(int motor) {
		this.motorPort1 = motor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnTabProgram(EV3BlockSequence sequence) {
		this.blockSequences[TAB_SEQUENCE] = sequence;
	}

	@Override
	public void setRCWidgetEventListener(I_RCEventWidgetListener eventListener) {
		this.rcEventListener = eventListener;
	}

	/**
	 * These strings match the SerializedName values in ButtonConfig, so Gson output can be read
	 * back by readFromJson.
	 */
	private static final String SAVE_STATE_ID = "id";
	private static final String SAVE_STATE_TYPE = "type";
	private static final String SAVE_STATE_MOTOR_1_PORT = "motorPort1";
	private static final String SAVE_STATE_MOTOR_1_BRAKE = "m1Brake";
	private static final String SAVE_STATE_MOTOR_1_INVERT = "m1Invert";

	private static final String SAVE_STATE_MOTOR_1_DURATION = "mDuration";

	/**
	 * Flat shape that getJsonString hands to Gson, one field per saved setting.
	 */
	static class ButtonConfig {
		@SerializedName("id")
		public String id;
		@SerializedName("type")
		public int type;
		@SerializedName("motorPort1")
		public int motorPort1;
		@SerializedName("m1Brake")
		public boolean m1Brake;
		@SerializedName("m1Invert")
		public boolean m1Invert;
		@SerializedName("mDuration")
		private double mDuration;

		public ButtonConfig(String id, int type, double duration, int motorPort1, boolean m1Brake, boolean m1Invert) {
			this.id = id;
			this.type = type;
			this.mDuration = duration;
			this.motorPort1 = motorPort1;
			this.m1Brake = m1Brake;
			this.m1Invert = m1Invert;
		}
	}

	/**
	 * Weak references keep a delayed post from holding the view or widget reachable; each one is
	 * checked for null before use.
	 */
	static class ButtonRunnable implements Runnable {
		private WeakReference<View> mViewRef;
		private WeakReference<CustomButtonWidget> mWidgetRef;

		public ButtonRunnable(View view, CustomButtonWidget widget) {
			mViewRef = new WeakReference<View>(view);
			mWidgetRef = new WeakReference<CustomButtonWidget>(widget);
		}

		@Override
		public void run() {
			View view = mViewRef.get();
			if (view != null) {
				// Re-enables the view and then zeroes the motor value, ending a timed press.
				view.setEnabled(true);
			}
			CustomButtonWidget widget = mWidgetRef.get();
			if (widget != null) {
				widget.controlValue1 = 0;
			}
		}
	}
}
