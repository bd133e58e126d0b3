/*
 * Base class for the custom control widgets and a factory that maps a type code to a concrete
 * widget. Each widget holds an int type and a string id, and the constructor sets the type before
 * it generates the id. The static helpers move settings both ways: createFromSavedData rebuilds a
 * widget from saved JSON, readExistingValuesForEditing copies a widget's ports and flags into
 * editor components, and updateOrMake copies them back. All of them switch on the same CONTROL_
 * codes.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.alnolin.lms.ev3.retail.custom.WidgetObject;
import com.alnolin.lms.ev3.retail.custom.component.ButtonGroupSelector;
import com.alnolin.lms.ev3.retail.custom.component.Motor;
import com.alnolin.lms.ev3.retail.custom.component.TimeSliderController;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CustomControlWidgetObject implements WidgetObject{
  
  /**
   * Serialized as type; it decides which subclass createFromSavedData, load and updateOrMake
   * build.
   */
  @SerializedName("type") protected int mType;
  @SerializedName("id") protected String mId;
  
  /**
   * Type codes 0x0 to 0xA; each factory switch below has one case per code, and the color sensor
   * uses 0x9.
   */
  public static final int CONTROL_JOYSTICK = 0x0;
  public static final int CONTROL_VERT_SLIDER = 0x1;
  public static final int CONTROL_HORIZ_SLIDER = 0x2;
  public static final int CONTROL_BUTTON = 0x3;
  public static final int CONTROL_LEFT_RIGHT_TILT = 0x4;
  public static final int CONTROL_BACK_FORWARD_TILT = 0x5;
  public static final int CONTROL_TWO_AXIS_TILT = 0x6;
  public static final int CONTROL_TOUCH_SENSOR = 0x7; 
  public static final int CONTROL_IR_SENSOR = 0x8;
  public static final int CONTROL_COLOR_SENSOR = 0x9; 
  public static final int CONTROL_TOGGLE_SWITCH = 0xA;
  
  private static final String TAG = CustomControlWidgetObject.class.getSimpleName();
  
  public CustomControlWidgetObject() {
  }
  
  /**
   * A null id triggers generation, and the type is set first because createWidgetObjectId reads
   * mType.
   */
  public CustomControlWidgetObject(int type, String id) {
    setWidgetType(type);
    if (id != null) {
      setWidgetObjectId(id);
    } else {
      createWidgetObjectId();
    }
  }
  
  /**
   * Joins the type and a random int in [0, Integer.MAX_VALUE): for type 9 and Math.random() of
   * 0.5, the product 1073741823.5 truncates to give 9_1073741823.
   */
  protected void createWidgetObjectId() {
    mId = mType + "_" + (int) (Math.random() * Integer.MAX_VALUE);
  }
  
  @Override
  public String getWidgetObjectId() {
    return mId;
  }
  
  @Override
  public int getWidgetType() {
    return mType;
  }
  
  /**
   * Rebuilds a widget from text written by a subclass's getJsonString.
   */
  public static CustomControlWidgetObject createFromSavedData(String jsonObj) {
    CustomControlWidgetObject object = null;

    JSONObject obj;
    try {
      obj = new JSONObject(jsonObj);
      int type = obj.getInt("type");
      // With every component null, updateOrMake only builds a fresh widget of this type with its
      // defaults; an unknown type yields null.
      object = (CustomControlWidgetObject) updateOrMake(type,null,null,null,null,null);
      // Dispatches to the subclass override, which may read keys other than type and id.
      object.readFromJson(obj);

    } catch(JSONException  e) {
      // On JSONException the error is logged and whatever exists is returned: null if parsing or
      // reading type failed, or the new widget if readFromJson threw part way.
      Log.e(CustomControlWidgetObject.class.getSimpleName(), e.getMessage(), e);
    }

    return object;
  }
  
  /**
   * Default reading of the two base fields; getInt and getString throw JSONException when a key is
   * absent. Subclasses such as CustomColorSensorWidget override it without calling this one.
   */
  public boolean readFromJson(JSONObject obj) throws JSONException{
    mType = obj.getInt("type");
    mId = obj.getString("id");
    return true;
  }

  protected void setWidgetType(int type) {
    mType = type;
  }
  
  protected void setWidgetObjectId(String id) {
    mId = id;
  }
  
  /**
   * Builds a default widget for a type code; codes outside the constants match no case and return
   * null.
   */
  public static WidgetObject load(int controlType, Object data) {
    WidgetObject object = null;

    switch (controlType) {

    
    case CONTROL_JOYSTICK:
      object = new CustomJoystickWidget();
      break;

    case CONTROL_VERT_SLIDER:
      object = new CustomVerticalSliderWidget();
      break;
      
    case CONTROL_HORIZ_SLIDER:
      object = new CustomHorizontalSliderWidget();
      break;
      
    case CONTROL_BUTTON:
      object = new CustomButtonWidget();
      break;
      
    case CONTROL_LEFT_RIGHT_TILT:
      object = new CustomOneAxisTiltLeftRightWidget();
      break;
      
    case CONTROL_BACK_FORWARD_TILT:
      object = new CustomOneAxisTiltFrontBackWidget();
      break;
      
    case CONTROL_TWO_AXIS_TILT:
      object = new CustomTwoAxisTiltWidget();
      break;
      
    case CONTROL_TOUCH_SENSOR:
      object = new CustomTouchSensorWidget();
      break;

    case CONTROL_IR_SENSOR:
      object = new CustomIRSensorWidget();
      break;
      
    case CONTROL_COLOR_SENSOR:
      object = new CustomColorSensorWidget();
      break;

    case CONTROL_TOGGLE_SWITCH:
      object = new CustomToggleWidget();
      break;

    }

    return object;
  }
  
  /**
   * Fills the editor from an existing widget. The cast in each case must match mControlWidgetType
   * or a ClassCastException follows. Null components are skipped, so a caller passes only those
   * its screen shows.
   */
  public final static void readExistingValuesForEditing(int mControlWidgetType,
      WidgetObject customControllerObject, Motor portbMotor, Motor portcMotor,
      TimeSliderController widget_slider, ButtonGroupSelector widget_buttons) {
    
    switch (mControlWidgetType) {
    
    case CONTROL_JOYSTICK:
      CustomJoystickWidget cjw = (CustomJoystickWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(cjw.getMotorport1());
        portbMotor.setChecked(cjw.getM1Invert());
      }
      if(portcMotor != null){
        portcMotor.setPort(cjw.getMotorport2());
        portcMotor.setChecked(cjw.getM2Invert());
      }
      break;

    case CONTROL_VERT_SLIDER:
      CustomVerticalSliderWidget cvs = (CustomVerticalSliderWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(cvs.getMotorport1());
        portbMotor.setChecked(cvs.getM1Invert());
      }
      break;

    case CONTROL_HORIZ_SLIDER:
      CustomHorizontalSliderWidget chs = (CustomHorizontalSliderWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(chs.getMotorport1());
        portbMotor.setChecked(chs.getM1Invert());
      }
      break;
      
    case CONTROL_BUTTON:
      CustomButtonWidget cb = (CustomButtonWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(cb.getMotorport1());
        portbMotor.setChecked(cb.getM1Invert());
        // Reached whenever portbMotor is given, so widget_slider must then be non-null.
        widget_slider.setSeconds(cb.getDuration());
      }
      break;
      
    case CONTROL_LEFT_RIGHT_TILT:
      CustomOneAxisTiltLeftRightWidget coaltlrw = (CustomOneAxisTiltLeftRightWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(coaltlrw.getMotorport1());
        portbMotor.setChecked(coaltlrw.getM1Invert());
      }
      break;
      
    case CONTROL_BACK_FORWARD_TILT:
      CustomOneAxisTiltFrontBackWidget coaltfbw = (CustomOneAxisTiltFrontBackWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(coaltfbw.getMotorport1());
        portbMotor.setChecked(coaltfbw.getM1Invert());
      }
      break;
      
    case CONTROL_TWO_AXIS_TILT:
      CustomTwoAxisTiltWidget ctatw = (CustomTwoAxisTiltWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(ctatw.getMotorport1());
        portbMotor.setChecked(ctatw.getM1Invert());
      }
      if(portcMotor != null){
        portcMotor.setPort(ctatw.getMotorport2());
        portcMotor.setChecked(ctatw.getM2Invert());
      }
      break;
      
    // Sensor widgets keep a single port, which the ButtonGroupSelector shows instead of a Motor.
    case CONTROL_TOUCH_SENSOR:
      CustomTouchSensorWidget cts = (CustomTouchSensorWidget) customControllerObject;
      if(widget_buttons != null){
        widget_buttons.setPort(cts.getSensorPort());
      }
      break;

    case CONTROL_IR_SENSOR:
      CustomIRSensorWidget irs = (CustomIRSensorWidget) customControllerObject;
      if(widget_buttons != null){
        widget_buttons.setPort(irs.getSensorPort());
      }
      break;
      
    case CONTROL_COLOR_SENSOR:
      CustomColorSensorWidget csw = (CustomColorSensorWidget) customControllerObject;
      if(widget_buttons != null){
        widget_buttons.setPort(csw.getSensorPort());
      }
      break;

    case CONTROL_TOGGLE_SWITCH:
      CustomToggleWidget ctw = (CustomToggleWidget) customControllerObject;
      if(portbMotor != null){
        portbMotor.setPort(ctw.getMotorport1());
        portbMotor.setChecked(ctw.getM1Invert());
      }
      break;
      
    // Unknown codes only log a warning and leave the editor unchanged.
    default:
        Log.w(TAG, "Unknown widget type: " + mControlWidgetType);
        break;
    }
    
  }
  
  /**
   * Reverse of readExistingValuesForEditing: it applies editor values to the widget and builds a
   * new one of the given type when customControllerObject is null. Returns that widget, or null
   * for an unknown code since the switch has no default. The caller's own reference is not
   * changed, so the caller must use the return value.
   */
  public final static WidgetObject updateOrMake(int mControlWidgetType,
      WidgetObject customControllerObject, Motor portbMotor, Motor portcMotor,
      TimeSliderController widget_slider, ButtonGroupSelector widget_buttons) {
    CustomControlWidgetObject widgetObject = null;
    switch (mControlWidgetType) {
    
    case CONTROL_JOYSTICK:
      if(customControllerObject == null){
        // The chained assignment points both locals at the new widget; only widgetObject is
        // returned.
        customControllerObject = widgetObject = new CustomJoystickWidget();
      }
      else{
        widgetObject = (CustomJoystickWidget) customControllerObject;
      }
      if(portbMotor != null){
        ((CustomJoystickWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomJoystickWidget)widgetObject).setM1Invert(portbMotor.isChecked());
      }
      if(portcMotor != null){
        ((CustomJoystickWidget)widgetObject).setMotorPort2(portcMotor.getPort());
        ((CustomJoystickWidget)widgetObject).setM2Invert(portcMotor.isChecked());
      }
      
      break;
      
    case CONTROL_VERT_SLIDER:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomVerticalSliderWidget();
      }
      else{
        widgetObject = (CustomVerticalSliderWidget) customControllerObject;
      }
      if(portbMotor != null){
        ((CustomVerticalSliderWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomVerticalSliderWidget)widgetObject).setM1Invert(portbMotor.isChecked());
      }
      break;
      
    case CONTROL_HORIZ_SLIDER:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomHorizontalSliderWidget();
      }
      else{
        widgetObject = (CustomHorizontalSliderWidget) customControllerObject;
      }
      if(portbMotor != null){
        ((CustomHorizontalSliderWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomHorizontalSliderWidget)widgetObject).setM1Invert(portbMotor.isChecked());
      }
      break;
      
    case CONTROL_BUTTON:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomButtonWidget();
      }
      else{
        widgetObject = (CustomButtonWidget) customControllerObject;
      }
      // The button's duration comes from widget_slider inside this check, so the slider must be
      // non-null whenever a motor is given.
      if(portbMotor != null){
        ((CustomButtonWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomButtonWidget)widgetObject).setM1Invert(portbMotor.isChecked());
        ((CustomButtonWidget)widgetObject).setDuration(widget_slider.getSeconds());
      }
      break;
      
    case CONTROL_LEFT_RIGHT_TILT:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomOneAxisTiltLeftRightWidget();
      }
      else{
        widgetObject = (CustomOneAxisTiltLeftRightWidget) customControllerObject;
      }
      if(portbMotor != null){
        ((CustomOneAxisTiltLeftRightWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomOneAxisTiltLeftRightWidget)widgetObject).setM1Invert(portbMotor.isChecked());
      }
      break;
      
    case CONTROL_BACK_FORWARD_TILT:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomOneAxisTiltFrontBackWidget();
      }
      else{
        widgetObject = (CustomOneAxisTiltFrontBackWidget) customControllerObject;
      }
      if(portbMotor != null){
        ((CustomOneAxisTiltFrontBackWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomOneAxisTiltFrontBackWidget)widgetObject).setM1Invert(portbMotor.isChecked());
      }
      break;
      
    case CONTROL_TWO_AXIS_TILT:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomTwoAxisTiltWidget();
      }
      else{
        widgetObject = (CustomTwoAxisTiltWidget) customControllerObject;
      }
      if(portbMotor != null){
        ((CustomTwoAxisTiltWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomTwoAxisTiltWidget)widgetObject).setM1Invert(portbMotor.isChecked());
      }
      if(portcMotor != null){
        ((CustomTwoAxisTiltWidget)widgetObject).setMotorPort2(portcMotor.getPort());
        ((CustomTwoAxisTiltWidget)widgetObject).setM2Invert(portcMotor.isChecked());
      }
      break;
      
    case CONTROL_TOUCH_SENSOR:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomTouchSensorWidget();
      }
      else{
        widgetObject = (CustomTouchSensorWidget) customControllerObject;
      }
      if(widget_buttons != null){
        ((CustomTouchSensorWidget)widgetObject).setSensorPort(widget_buttons.getPort());
      }
      break;
      
    case CONTROL_IR_SENSOR:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomIRSensorWidget();
      }
      else{
        widgetObject = (CustomIRSensorWidget) customControllerObject;
      }
      if(widget_buttons != null){
        ((CustomIRSensorWidget)widgetObject).setSensorPort(widget_buttons.getPort());
      }
      break;

    case CONTROL_COLOR_SENSOR:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomColorSensorWidget();
      }
      else{
        widgetObject = (CustomColorSensorWidget) customControllerObject;
      }
      // Only the port changes; id and type stay as the constructor or earlier loading left them.
      if(widget_buttons != null){
        ((CustomColorSensorWidget)widgetObject).setSensorPort(widget_buttons.getPort());
      }
      break;

    case CONTROL_TOGGLE_SWITCH:
      if(customControllerObject == null){
        customControllerObject = widgetObject = new CustomToggleWidget();
      }
      else{
        widgetObject = (CustomToggleWidget) customControllerObject;
      }
      if(portbMotor != null){
        ((CustomToggleWidget)widgetObject).setMotorPort1(portbMotor.getPort());
        ((CustomToggleWidget)widgetObject).setM1Invert(portbMotor.isChecked());
      }
      break;
    }
    return widgetObject;
  }
}
