/*
 * Drives two motors from a joystick. The view made in makeView reports each position as two ints
 * to onJoystickPositionChanged, which stores them as controlValue1 and controlValue2, each negated
 * when its invert flag is set. getWriteVarAllocations and getWriteVarValues hand those values out
 * paired with the allocations of controlVar1 and controlVar2. getControlOperation builds
 * operations that, for each motor in turn, read its variable and either run its port at that speed
 * or stop it with its brake setting. Ports, brakes and inverts are written by Gson in
 * getJsonString and read back by readFromJson.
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
import com.alnolin.lms.ev3.retail.custom.view.CustomJoystickView;
import com.alnolin.lms.ev3.retail.custom.view.JoystickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJoystickWidget extends CustomControlWidgetObject implements I_RCMotorControlWidget, JoystickListener, I_RCVarWriteWidget,
    I_RCEventWidget, I_RCWidget {
  
  @SuppressWarnings("unused")
  private static final int TAB_SEQUENCE = 0;
  
  //FUNCTIONAL VARIABLES
  @SerializedName("motorPort1") private int motorPort1 = 1;
  @SerializedName("motorPort2") private int motorPort2 = 2;
  @SerializedName("m1Brake") private boolean m1Brake = false;
  @SerializedName("m2Brake") private boolean m2Brake = false;
  @SerializedName("m1Invert") private boolean m1Invert = false;
  @SerializedName("m2Invert") private boolean m2Invert = false;
  
  //internal rep
  private EV3BlockSequence blockSequences[] = new EV3BlockSequence[] {new EV3BlockSequence()};
  
  @SuppressWarnings("unused")
  private int[] sequenceEventCodes = null;
  
  private EV3OperationList controlOpList = null;
  
  /**
   * Their allocations pair with controlValue1 and controlValue2 in the write-var arrays, and the
   * operations from getControlOperation read them.
   */
  private EV3VariableINT8 controlVar1, controlVar2;
  /**
   * Latest joystick values after inversion, as reported by getWriteVarValues.
   */
  private int controlValue1, controlValue2;
  private String name;
  @SuppressWarnings("unused")
  private boolean active;
  @SuppressWarnings("unused")
  private boolean connected;
  private I_RCEventWidgetListener rcEventListener;
  
  /**
   * Defaults are -100..100 for both axes. These bounds are only stored and returned by the
   * getters, and nothing in this class clamps the control values to them.
   */
  private int controlRange1Min, controlRange2Min;
  private int controlRange1Max, controlRange2Max;
  
  private Mode currentMode;
  
  public CustomJoystickWidget() {
    this(0, null);
  }
  
  @SuppressWarnings("unused")
  private CustomJoystickWidget(int type, String id) {
    super(type, id);
    
    controlVar1 = new EV3VariableINT8(true, false);
    controlVar2 = new EV3VariableINT8(true, false);
    
    controlVar1.setName("TouchPadControlVar1");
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
    
    // A fresh list per call gives each call new jump labels, with no operations left over from an
    // earlier call.
    controlOpList = new EV3OperationList();
    
    switch (currentMode) {
      case CAR:
        break;
      case TANK:
      default: {
        // If controlVar1 is zero, jumpFalse goes to zeroJump1 and motorPort1 is stopped using
        // m1Brake. Otherwise its speed is set from controlVar1, it is started, and the jump to
        // endJump1 skips the stop.
        EV3JumpLabel zeroJump1 = new EV3JumpLabel();
        EV3JumpLabel endJump1 = new EV3JumpLabel();
        controlOpList.add(EV3JumpOperation.jumpFalse(controlVar1, zeroJump1));
        controlOpList.add(EV3OutputOperation.speed(EV3OutputSelect.single(motorPort1),
            controlVar1));
        controlOpList.add(EV3OutputOperation.start(EV3OutputSelect
            .single(motorPort1)));
        controlOpList.add(EV3JumpOperation.jump(endJump1));
        controlOpList.add(zeroJump1);
        controlOpList.add(EV3OutputOperation.stop(EV3OutputSelect.single(motorPort1), m1Brake));
        controlOpList.add(endJump1);
        
        // Repeats the block above for motorPort2 with its own labels, since reusing zeroJump1 or
        // endJump1 would send motor 2's jumps into motor 1's code. Both blocks always run, so the
        // motors are set independently. For example, values 50 and 0 start motor 1 at speed 50 and
        // stop motor 2.
        EV3JumpLabel zeroJump2 = new EV3JumpLabel();
        EV3JumpLabel endJump2 = new EV3JumpLabel();
        controlOpList.add(EV3JumpOperation.jumpFalse(controlVar2, zeroJump2));
        controlOpList.add(EV3OutputOperation.speed(EV3OutputSelect.single(motorPort2),
            controlVar2));
        controlOpList.add(EV3OutputOperation.start(EV3OutputSelect
            .single(motorPort2)));
        controlOpList.add(EV3JumpOperation.jump(endJump2));
        controlOpList.add(zeroJump2);
        controlOpList.add(EV3OutputOperation.stop(EV3OutputSelect.single(motorPort2), m2Brake));
        controlOpList.add(endJump2);
      } break;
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
  public String getJsonString(Gson ev3v3json) {
    
    // Gson writes every non-static, non-transient field of this object, not only the annotated
    // ones. The @SerializedName keys match the keys readFromJson reads.
    return ev3v3json.toJson(this);
    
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
    // Index-aligned with getWriteVarValues: index 0 pairs controlVar1 with controlValue1, and
    // index 1 pairs controlVar2 with controlValue2.
    return new int[] {controlVar1.getAllocation(), controlVar2.getAllocation()};
  }

  @Override
  public int[] getWriteVarValues() {
    return new int[] {controlValue1, controlValue2};
  }

  @Override
  public com.alnolin.lms.ev3.retail.custom.GridWidget makeView(Context context) {
    CustomJoystickView tpView = new CustomJoystickView(context);
    tpView.setCustomControlObjectId(getWidgetObjectId());
    tpView.setOnJoystickPositionChangedListener(this);
    
    return tpView;
  }

  @Override
  public void onJoystickPositionChanged(int controlVar1, int controlVar2) {

    
    // The int parameters shadow the controlVar1 and controlVar2 fields. Each axis is inverted on
    // its own, so with only m2Invert set, (30, 20) is stored as 30 and -20.
    if (m1Invert) {
      this.controlValue1 = controlVar1 * -1;
    } else {
      this.controlValue1 = controlVar1;
    }

    if (m2Invert) {
      this.controlValue2 = controlVar2 * -1;
    } else {
      this.controlValue2 = controlVar2;
    }
  }


  @Override
  public boolean readFromJson(JSONObject rulesObject) throws JSONException {
    // org.json's getInt and getBoolean throw JSONException on a missing or mistyped key. Fields
    // assigned before the throw keep their new values, so a missing motorPort2 still leaves all
    // the motor 1 settings updated.
    motorPort1 = rulesObject.getInt("motorPort1");
    m1Brake = rulesObject.getBoolean("m1Brake");
    m1Invert = rulesObject.getBoolean("m1Invert");

    motorPort2 = rulesObject.getInt("motorPort2");
    m2Brake = rulesObject.getBoolean("m2Brake");
    m2Invert = rulesObject.getBoolean("m2Invert");
    return true;
  }

  @Override
  public void setConnected(boolean connected) {
    this.connected = connected;
    
  }

  /**
   * Only stores the bounds for the getters, and values already held are not adjusted.
   */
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
  
  public void setM1Invert(boolean setM1InvertEnabled) {
    m1Invert = setM1InvertEnabled;
  }

  public void setM2Invert(boolean setM2InvertEnabled) {
    m2Invert = setM2InvertEnabled;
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
  
  /**
   * Replaces the only slot of blockSequences, which getEventPrograms and getOnTabProgram then
   * return.
   */
  public void setOnTabProgram(EV3BlockSequence program) {
    blockSequences[TAB_SEQUENCE] = program;
  }

  @Override
  public void setRCWidgetEventListener(
      I_RCEventWidgetListener rcEventWidgetListener) {
    rcEventListener = rcEventWidgetListener;
    
  }

  
  
  enum Mode {
    TANK, CAR
  }

}
