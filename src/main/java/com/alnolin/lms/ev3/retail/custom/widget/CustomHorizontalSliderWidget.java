/*
 * Drives one motor from a horizontal slider. The view built in makeView reports each slider
 * position to onHorizontalSliderPositionChanged, which stores it as controlValue1, negated when
 * m1Invert is set. getWriteVarAllocations and getWriteVarValues hand that value out paired with
 * controlVar1's allocation. getControlOperation builds operations that read controlVar1 and either
 * run motorPort1 at that speed or stop it. Port, brake and invert settings are written by Gson in
 * getJsonString and read back by readFromJson, and the single tab program sits in blockSequences
 * at index TAB_SEQUENCE.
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
import com.alnolin.lms.ev3.retail.custom.view.CustomHorizontalSliderView;
import com.alnolin.lms.ev3.retail.custom.view.HorizontalSliderListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomHorizontalSliderWidget extends CustomControlWidgetObject implements I_RCMotorControlWidget, HorizontalSliderListener, I_RCVarWriteWidget,
    I_RCEventWidget, I_RCWidget {
  
  @SuppressWarnings("unused")
  private static final int TAB_SEQUENCE = 0;
  
  //FUNCTIONAL VARIABLES
  @SerializedName("motorPort1") private int motorPort1 = 1;
  @SerializedName("m1Brake") private boolean m1Brake = false;
  @SerializedName("m1Invert") private boolean m1Invert = false;
  
  //internal rep
  private EV3BlockSequence blockSequences[] = new EV3BlockSequence[] {new EV3BlockSequence()};
  
  @SuppressWarnings("unused")
  private int[] sequenceEventCodes = null;
  
  /**
   * Replaced on every getControlOperation call, so it only keeps the last list built.
   */
  private EV3OperationList controlOpList = null;
  
  private EV3VariableINT8 controlVar1;
  /**
   * Latest slider position after inversion, reported by getWriteVarValues as the value for
   * controlVar1.
   */
  private int controlValue1;
  private String name;
  @SuppressWarnings("unused")
  private boolean active;
  @SuppressWarnings("unused")
  private boolean connected;
  private I_RCEventWidgetListener rcEventListener;
  
  /**
   * Defaults are -100..100 from the constructor. These bounds are only stored and returned by the
   * getters, and nothing in this class clamps controlValue1 to them.
   */
  private int controlRange1Min;
  private int controlRange1Max;
  
  private Mode currentMode;
  
  public CustomHorizontalSliderWidget() {
    this(2, null);
  }
  
  @SuppressWarnings("unused")
  private CustomHorizontalSliderWidget(int type, String id) {
    super(type, id);
    
    controlVar1 = new EV3VariableINT8(true, false);
    
    controlVar1.setName("TouchPadControlVar1");    
    
    name = "Touchpad";
    
    connected = false;
    
    rcEventListener = null;
    
    controlRange1Min = -100;
    controlRange1Max = 100;
    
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
        // If controlVar1 is zero, jumpFalse goes to zeroJump and the motor is stopped using
        // m1Brake. Otherwise its speed is set from controlVar1, it is started, and the
        // unconditional jump skips the stop. For example, 40 sets speed 40 and starts the motor,
        // while 0 only stops it.
        EV3JumpLabel zeroJump = new EV3JumpLabel();
        EV3JumpLabel endJump = new EV3JumpLabel();
        controlOpList.add(EV3JumpOperation.jumpFalse(controlVar1, zeroJump));
        controlOpList.add(EV3OutputOperation.speed(EV3OutputSelect.single(motorPort1),
            controlVar1));
        controlOpList.add(EV3OutputOperation.start(EV3OutputSelect
            .single(motorPort1)));
        controlOpList.add(EV3JumpOperation.jump(endJump));
        controlOpList.add(zeroJump);
        controlOpList.add(EV3OutputOperation.stop(EV3OutputSelect.single(motorPort1), m1Brake));
        controlOpList.add(endJump);
        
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
  
  public Mode getMode() {
    return currentMode;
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
    // Index-aligned with getWriteVarValues: entry 0 here is controlVar1's allocation, and entry 0
    // there is the value for it.
    return new int[] {controlVar1.getAllocation()};
  }

  @Override
  public int[] getWriteVarValues() {
    return new int[] {controlValue1};
  }

  @Override
  public com.alnolin.lms.ev3.retail.custom.GridWidget makeView(Context context) {
    CustomHorizontalSliderView tpView = new CustomHorizontalSliderView(context);
    tpView.setCustomControlObjectId(getWidgetObjectId());
    tpView.setOnHorizontalSliderPositionChangedListener(this);
    
    return tpView;
  }
  
  @Override
  public void onHorizontalSliderPositionChanged(int controlVar1) {
    
    // The parameter is the plain int position and shadows the controlVar1 field. With m1Invert
    // set, a position of 30 is stored as -30.
    if (m1Invert) {
      this.controlValue1 = controlVar1 * -1;
    } else {
      this.controlValue1 = controlVar1;
    }
    
    
  }
  
  
  @Override
  public boolean readFromJson(JSONObject rulesObject) throws JSONException {
    // org.json's getInt and getBoolean throw JSONException on a missing or mistyped key. Fields
    // assigned before the throw keep their new values, so a missing m1Invert still leaves
    // motorPort1 and m1Brake updated.
    motorPort1 = rulesObject.getInt("motorPort1");
    m1Brake = rulesObject.getBoolean("m1Brake");
    m1Invert = rulesObject.getBoolean("m1Invert");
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
  
  public void setM1Invert(boolean setM1InvertEnabled) {
    m1Invert = setM1InvertEnabled;
  }
  
  public void setMode(Mode mode) {
    currentMode = mode;
  }
  
  public void setMotorPort1(int motorPort1) {
    this.motorPort1 = motorPort1;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  
  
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
