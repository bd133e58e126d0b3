/*
 * Polls an EV3 touch sensor and shows its state in a view. Each getPullOperation call builds a
 * read operation for sensorPort1, sends it through the Ev3Client and waits for the reply under the
 * same sequence number. If a view from makeView is still alive, the poll passes it the touched
 * flag. getPullFrequency tells the caller how often to poll. Only the port is persisted:
 * getJsonString writes a SensorConfig of id, type and port, and readFromJson reads the port back.
 */
package com.alnolin.lms.ev3.retail.custom.widget;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3InputOperation.EV3InputDevice;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.view.CustomTouchSensorView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomTouchSensorWidget extends CustomControlWidgetObject implements I_RCWidget, I_RCPullWidget {
    private static final String TAG = CustomTouchSensorWidget.class.getSimpleName();
	/**
	 * Points at the latest view from makeView; a second makeView replaces it, so only the newest
	 * view gets touch updates.
	 */
	private WeakReference<OnTouchedListener> mOnTouchedListener;
    private EV3OperationList controlOpList;
    private EV3VariableFLOAT[] sensorVals;
    private EV3VariableINT8 sensorVar;

    @SerializedName("sensorPort1")
    private int sensorPort1 = 1;

    private String name = "Touchpad";
    private boolean active;
    /**
     * Fixed at ms100; no method here changes it.
     */
    private PullFrq pullFrequency = PullFrq.ms100;
    private boolean connected = false;
    private I_RCEventWidgetListener rcEventListener = null;

    public CustomTouchSensorWidget() {
    	// Widget type 7; the two-argument constructor is private.
    	this(7, null);
    }
    
    private CustomTouchSensorWidget(int type, String id) {
    	super(type, id);
        controlOpList = null;
    }

	@Override
	public I_RCWidget asI_RCWidget() {
		return this;
	}

	@Override
	public String getJsonString(Gson gSON) {
        // Serializes a SensorConfig instead of this object, so the JSON holds only id, type and
        // the port.
        SensorConfig setSensor = new SensorConfig(mId, mType, sensorPort1);
        return gSON.toJson(setSensor);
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

        // Rebuilt on every poll; sensorVals is sized by inDev.getReturnCount() and gets fresh
        // variables each time.
        controlOpList = new EV3OperationList();
        EV3InputDevice inDev = EV3InputDevice.NXT_TOUCH;
        int port = sensorPort1;
        sensorVals = new EV3VariableFLOAT[inDev.getReturnCount()];
        for(int i = 0; i < sensorVals.length; i++) {
        	sensorVals[i] = new EV3VariableFLOAT(true, false);
        }

        controlOpList.add(EV3InputOperation.readySI(port, inDev, sensorVals));

        // The sequence number taken here goes both into the command and into awaitReply, which
        // ties the reply to this request.
        int replySequence = client.nextSequence();
        try {
			client.send(controlOpList.toEV3DirectCommand(replySequence, true).getBytes());
		} catch (IOException e1) {
			// A failed send is logged and the poll returns without waiting for a reply.
			e1.printStackTrace();
			return controlOpList;
		}

        byte[] values = client.awaitReply(replySequence).getBytes();
		// Debug text of the signed reply bytes, e.g. bytes 2 and -1 give "[2, -1, ]".
		String debugStream = "[";
		for(int i = 0; i < values.length; i++) {
			debugStream += (int)values[i];
			debugStream += ", ";
		}
		debugStream += "]";
                
        Log.i("TOUCH", "Message bytes: " + debugStream);
        
        // mOnTouchedListener is set only in makeView; before a view is made there is no listener.
        // The weak reference lets a discarded view be collected, which is why the result is
        // checked for null.
        OnTouchedListener touchedListener = mOnTouchedListener == null ? null : mOnTouchedListener.get();
        if ( touchedListener != null ) {
            // Needs a reply of at least eight bytes; a nonzero byte at index 7 is reported as
            // touched.
            touchedListener.onTouched(values[7] != 0);
        }
        
        
		// Returned whether or not a listener was notified.
		return controlOpList;
	
	}

	public int getSensorPort() {
		return sensorPort1;
	}

    @Override
	public GridWidget makeView(Context context) {
		CustomTouchSensorView view = new CustomTouchSensorView(context);
		view.setCustomControlObjectId(this.getWidgetObjectId());
        mOnTouchedListener = new WeakReference<OnTouchedListener>(view);

		return view;
	}

    @Override
	public boolean readFromJson(JSONObject json) throws JSONException {
        sensorPort1 = json.getInt("sensorPort1");
	return true;
	}

	@Override
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setName(String name) {
		this.name = name;
		
	}
	
	public void setSensorPort(int port) {
		sensorPort1 = port;
	}

	/**
	 * Implemented by the view stored in makeView, which receives one flag per successful poll.
	 */
	public interface OnTouchedListener {
		void onTouched(boolean touched); 
	}
	
	class SensorConfig {
		@SerializedName("sensorPort1")
		public int sensorPort1;

		@SerializedName("id")
		public String id;

		@SerializedName("type")
		public int type;

		public SensorConfig(String id, int type, int port) {
			sensorPort1 = 1;
			this.id = id;
			this.type = type;
			sensorPort1 = port;
		}

	}
}
