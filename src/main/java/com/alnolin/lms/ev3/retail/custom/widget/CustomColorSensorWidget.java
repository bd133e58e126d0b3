/*
 * Polls a color sensor on the brick and passes each reading to the view it created.
 * getPullOperation builds one input read on the configured port and sends it as a direct command.
 * It then waits for the reply under the same sequence number and hands the decoded float to the
 * listener that makeView registered. The port is the only setting this class reads back from JSON,
 * while getJsonString writes it together with the id and type.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.protocol.Ev3Message;
import com.alnolin.lms.ev3.protocol.MessageHandler;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation.EV3InputDevice;
import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.view.CustomColorSensorView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomColorSensorWidget extends CustomControlWidgetObject implements MessageHandler, I_RCPullWidget, I_RCWidget{
  
  /**
   * Input port read by getPullOperation; starts at 1 and is replaced by setSensorPort or
   * readFromJson.
   */
  @SerializedName("sensorPort1")private int sensorPort1 = 1;
  
  public static final Parcelable.Creator<CustomColorSensorWidget> CREATOR = new Parcelable.Creator<CustomColorSensorWidget>() {
      public CustomColorSensorWidget createFromParcel(Parcel in) {
          return new CustomColorSensorWidget(in);
      }

      public CustomColorSensorWidget[] newArray(int size) {
          return new CustomColorSensorWidget[size];
      }
  };
  
  private EV3VariableINT8 var1;
  
  public interface OnIntensityChangedListener {
    /**
     * Called by CustomColorSensorWidget when the intensity changes. Values are between 0 and 100.
     * 
     * @param intensity range between 0 and 100
     */
    public void onIntensityChanged(float intensity);
  }
  
  /**
   * Shape of the saved JSON; createFromSavedData looks up its type key to choose the class, and
   * readFromJson looks up sensorPort1.
   */
  class SensorConfig{
    @SerializedName("sensorPort1")public int sensorPort1 = 1;
    
    @SerializedName("id") public String id;
    @SerializedName("type") public int type;
    
    public SensorConfig(String id, int type, int sensorPort1){
      this.id = id;
      this.type = type;
      this.sensorPort1 = sensorPort1;
    }
  }
  private EV3VariableFLOAT sensorVar1;
  private EV3VariableFLOAT sensorVar2;
  private EV3VariableFLOAT sensorVar3;
  private EV3VariableFLOAT sensorVar4;
  private boolean active;
  /**
   * Held weakly so the widget does not keep a discarded view alive; once the view is collected,
   * get() returns null and readings are dropped.
   */
  private WeakReference<OnIntensityChangedListener> mListener;
  
  public CustomColorSensorWidget() {
    this(CustomControlWidgetObject.CONTROL_COLOR_SENSOR, null);
  }
  
  private EV3VariableFLOAT[] sensorVals = new EV3VariableFLOAT[4];
  
  private CustomColorSensorWidget(int type, String id) {
    super(type, id);
    controlOpList = null;
    name = "Touchpad";
    pullFrequency = PullFrq.ms100;
    connected = false;
    rcEventListener = null;
  }
  
  public CustomColorSensorWidget(Parcel in){
    // The defaults come from the other constructor, as in CustomIRSensorWidget; the parcel then
    // restores the object id and type.
    this(CustomControlWidgetObject.CONTROL_COLOR_SENSOR, null);
    readFromParcel(in);
  }
  
  /**
   * Reads the id before the type, so the parcel must have been written in that order.
   */
  private void readFromParcel(Parcel in){
    super.setWidgetObjectId(in.readString());
    super.setWidgetType(in.readInt());
  }
  
  @Override
  public I_RCWidget asI_RCWidget() {
    return this;
  }

  @Override
  public String getJsonString(Gson gson) {
    
    return gson.toJson(new SensorConfig(mId,mType,this.sensorPort1));
    
  }

  public String getName() {
    return name;
  }

  private PullFrq pullFrequency;

  @Override
  public PullFrq getPullFrequency() {
    return pullFrequency;
  }
  
private EV3OperationList controlOpList;

/**
 * Builds a fresh operation list on every call and stores it in controlOpList. The listener hears
 * of the reading before the list is returned. If send throws IOException, the stack trace is
 * printed and the list comes back with no reading delivered.
 */
@Override
public EV3OperationList getPullOperation(Ev3Client ev3Client) {
  controlOpList = new EV3OperationList();
  EV3InputDevice inputDevice = EV3InputDevice.EV3_COL_REFLECT;
  
  int sensorPort = sensorPort1;
  // One output variable per value the device reports, as given by getReturnCount; readySI receives
  // the whole array.
  sensorVals = new EV3VariableFLOAT[inputDevice.getReturnCount()];
  
  for(int i = 0;i < sensorVals.length;i++){
    sensorVals[i] = new EV3VariableFLOAT(true, false);
  }
  
  controlOpList.add(EV3InputOperation.readySI(sensorPort, inputDevice, sensorVals));
  
  // The same number tags the command and is passed to awaitReply to pick out its reply.
  int sequenceNum = ev3Client.nextSequence();
  try {
    ev3Client.send(controlOpList.toEV3DirectCommand(sequenceNum,true).getBytes());
  } catch (IOException e) {
    e.printStackTrace();
    return controlOpList;
  }
  
  Ev3Message message = ev3Client.awaitReply(sequenceNum);
  byte[] msgBytes = message.getBytes();
  // Debug dump of the reply; each byte prints as a signed Java byte, so values above 127 appear
  // negative.
  String msgString = "[";
  for (int i = 0; i < msgBytes.length; i++) {
    msgString += msgBytes[i] + ", ";
  }
  msgString += "]";
  Log.i("COL_REF", "Message bytes: " + msgString);

  // Nothing is notified before makeView has run, because mListener is still null then.
  OnIntensityChangedListener listener = mListener == null ? null : mListener.get();
  // The four bytes from index 5 are combined by EV3CommUtils.parseLittleEndian into an int, and
  // Float.intBitsToFloat reinterprets those bits as the float passed on.
  if (listener != null) {
    // the reply's payload is the reading, a float in percent (0-100)
    listener.onIntensityChanged(Float.intBitsToFloat(EV3CommUtils.parseLittleEndian(msgBytes, 5, 4)));
  }
  
  return controlOpList;
}

public int getSensorPort() {
  return this.sensorPort1;
}

  @Override
  public GridWidget makeView(Context context) {
    CustomColorSensorView mView = new CustomColorSensorView(context);
    final String customControlObjectId = this.getWidgetObjectId();
    mView.setCustomControlObjectId(customControlObjectId);
    // The view becomes the intensity listener; each makeView call replaces it, so only the latest
    // view gets readings.
    mListener = new WeakReference<OnIntensityChangedListener>(mView);
    return mView;
  }
  
  @Override
  public void messageReceived(Ev3Message message) {

  }

  @Override
  public boolean readFromJson(JSONObject obj) throws JSONException {
    // Only the port is read; type and id keep the values the constructor set. getInt throws
    // JSONException if sensorPort1 is absent or not a number.
    this.sensorPort1 = obj.getInt("sensorPort1");
    return true;
  }
  
  
  private boolean connected;
  @Override
  public void setConnected(boolean connected) {
    this.connected = connected;
  }
  
  private I_RCEventWidgetListener rcEventListener;
  
  private String name;

  public void setName(String name) {
    this.name = name;
  }

  public void setSensorPort(int sensorPort){
    sensorPort1 = sensorPort;
  }

}
