/*
 * Polls an IR sensor and passes each reading to a view. Each getPullOperation call builds a
 * readySI operation for sensorPort1 and sends it as a direct command through the given client. It
 * then waits for the reply with the same sequence number and, if the view from makeView is still
 * reachable, gives it the decoded float through onRangeChanged. getPullFrequency reports the ms100
 * set in the constructor. Only id, type and port go to JSON through SensorConfig, and only id and
 * type are read from a Parcel.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation.EV3InputDevice;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.view.CustomIRSensorView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomIRSensorWidget extends CustomControlWidgetObject implements I_RCPullWidget, I_RCWidget {
  
  /**
   * Implemented by the view made in makeView. It is called from inside getPullOperation, on
   * whichever thread runs the poll.
   */
  public static interface OnRangeChangedListener {
    public void onRangeChanged(float range);
  }
  
  private static final String TAG = CustomIRSensorWidget.class.getSimpleName();
  
  @SerializedName("sensorPort1") private int sensorPort1 = 1;
  
  private EV3OperationList controlOpList = null;
  
  private EV3VariableINT8 controlVar1 = new EV3VariableINT8(true, true);
  
  /**
   * Reallocated on every poll with one slot per value sensorType returns. These are the result
   * variables handed to readySI.
   */
  private EV3VariableFLOAT[] sensorVals;
  
  private String name;
  private PullFrq pullFrequency;
  private boolean active;
  private boolean connected;
  private I_RCEventWidgetListener rcEventListener;
  
  public CustomIRSensorWidget() {
    this(8, null);
  }
  
  private CustomIRSensorWidget(int type, String id) {
    super(type, id);
    controlVar1.setName("Var1");
    name = "Touchpad";
    pullFrequency = PullFrq.ms100;
    connected = false;
    rcEventListener = null;
  }

  /**
   * Standard constructor required for Parcelable
   * @param p data
   */
  public CustomIRSensorWidget(Parcel p) {
    // Only the object id and type are restored; port, name and poll frequency take the
    // defaults set by the other constructor.
    this(8, null);
    readFromParcel(p);
  }

  /**
   * Android rebuilds instances from a Parcel through this creator. newArray only allocates the
   * typed array.
   */
  public static final Parcelable.Creator<CustomIRSensorWidget> CREATOR = new Parcelable.Creator<CustomIRSensorWidget>() {
    @Override
    public CustomIRSensorWidget createFromParcel(Parcel in) {
      return new CustomIRSensorWidget(in);
    }
  
    @Override
    public CustomIRSensorWidget[] newArray(int size) {
      return new CustomIRSensorWidget[size];
    }
  };
  
  /**
   * Parcel values are read in sequence, so the id string must be read before the type int, in the
   * order they were written.
   */
  private void readFromParcel(Parcel p) {
    super.setWidgetObjectId(p.readString());
    super.setWidgetType(p.readInt());
  }

  @Override
  public I_RCWidget asI_RCWidget() {
    return this;
  }
  
  @Override
  public String getJsonString(Gson ev3v3json) {
    // Serializes a SensorConfig snapshot instead of this object, so name, poll frequency, listener
    // and operation state stay out of the JSON. Its sensorPort1 key matches the key readFromJson
    // reads.
    return ev3v3json.toJson(new SensorConfig(mId, mType, sensorPort1));
  }

  public String getName() {
    return name;
  }

  @Override
  public PullFrq getPullFrequency() {
    return pullFrequency;
  }

  @Override
  public EV3OperationList getPullOperation(Ev3Client client) {
    // The operation list and result variables are rebuilt on every poll, so nothing carries over
    // from an earlier poll.
    controlOpList = new EV3OperationList();
    
    EV3InputDevice sensorType = EV3InputDevice.EV3_IR_PROX;
    int sensorPort = sensorPort1;
    sensorVals = new EV3VariableFLOAT[sensorType.getReturnCount()];
    for (int i=0; i<sensorVals.length; i++) {
        sensorVals[i] = new EV3VariableFLOAT(true, false);
    }
    
    controlOpList.add(EV3InputOperation.readySI(sensorPort, sensorType, sensorVals ));
    // The same sequence number goes to both the command and awaitReply, tying the reply read below
    // to this request.
    int seq = client.nextSequence();
    try {
        // A send failure is logged and the poll returns without waiting for a reply.
        client.send(controlOpList.toEV3DirectCommand(seq, true).getBytes());
    } catch (IOException e) {
        e.printStackTrace();
        return controlOpList;
    }

    byte[] results = client.awaitReply(seq).getBytes();

    // mListener is set only in makeView; before a view is made there is no listener to update.
    OnRangeChangedListener listener = this.mListener == null ? null : this.mListener.get();
    if (listener != null) {
        // the reply's payload is the reading, a float in percent (0..100)
        listener.onRangeChanged(Float.intBitsToFloat(EV3CommUtils.parseLittleEndian(results, 5, 4)));
    }

    return controlOpList;

  }

  public int getSensorPort() {
    return sensorPort1;
  }

  @Override
  public GridWidget makeView(Context context) {
    CustomIRSensorView tpView = new CustomIRSensorView(context);
    tpView.setCustomControlObjectId(getWidgetObjectId());
    // Held weakly so the widget does not keep the view alive. Once the view is collected, get()
    // returns null and later polls skip the update. Each makeView call replaces the previous
    // target.
    mListener = new WeakReference<OnRangeChangedListener> (tpView);
    return tpView;
  }
    private WeakReference<OnRangeChangedListener> mListener;

  @Override
  public boolean readFromJson(JSONObject rulesObject) throws JSONException {
    // Throws JSONException if sensorPort1 is missing or not an int, and in that case the current
    // port is left unchanged.
    sensorPort1 = rulesObject.getInt("sensorPort1");
    return true;
  }

  @Override
  public void setConnected(boolean connected) {
    this.connected = connected;
    
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public void setSensorPort(int sensorPort) {
    this.sensorPort1 = sensorPort;
  }
  
  /**
   * Gson writes the three fields under the keys sensorPort1, id and type. getJsonString fills them
   * from the inherited mId and mType and the current port.
   */
  class SensorConfig {
    @SerializedName("sensorPort1") public int sensorPort1 = 1;
    @SerializedName("id") public String id;
    @SerializedName("type") public int type;
    public SensorConfig(final String id, final int type, final int sensorPort1) {
      this.id = id;
      this.type = type;
      this.sensorPort1 = sensorPort1;
    }
  }

}
