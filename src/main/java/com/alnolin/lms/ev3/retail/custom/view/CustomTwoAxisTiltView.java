/*
 * Turns device tilt into a pair of values from -100 to 100 for a TwoAxisTiltListener while the
 * button is held. The accelerometer listener, active only while the view is attached, keeps the
 * latest pitch and roll in degrees; each touch down or move passes them through computeTilt and
 * reports tiltX and tiltY together. Lifting or cancelling reports 0, 0.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomTwoAxisTiltView extends ImageButton implements SensorEventListener, GridWidget {
	
	private SensorManager sensorManager;			//Android sensor manager
	private Sensor sensor; 							//Tilt sensor
	private TwoAxisTiltListener listener;		//Listener to pass events to Parent class
	
	//Temporary values for calculating
	private float pitch, roll;
	private int tiltX;	//Forward/Backward tilt
	private int tiltY;
	
	public int colSpan;
	public int rowSpan;
	
	boolean active = false;
	
	private String objectId;

	public CustomTwoAxisTiltView(Context context) {
		super(context);
		init();
	}

	public CustomTwoAxisTiltView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		colSpan = 2;
		rowSpan = 2;
		
		// Registers at game rate while the view is attached to a window.
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		setBackgroundResource(R.drawable.button_base);			//Background with button margins
		setImageResource(R.drawable.tilt_2axis);				//Image for color states
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	
	/**
	 * Called with roll as x and pitch as y; both are scaled so 30 degrees becomes 100 and
	 * truncated, then a cubic-plus-linear curve of x is subtracted from y for tiltX and added for
	 * tiltY, each clamped to [-100, 100]. Example: roll 15 gives 50 and curve 27, pitch -9 gives
	 * -30, so the pair is -57 and -3.
	 */
	private void computeTilt(float x, float y) {
		float tempX = (int)(x * 100 / 30);
		float tempY = (int)(y * 100 / 30);
		
		//Use some slight curves, tilt gets too sensitive when not set to the normal position : 0,0
		float curveX = (int)(0.00006 * (tempX * tempX * tempX) + 0.4 * tempX);
		
		tiltX = (int)(tempY - curveX);
		tiltY = (int)(tempY + curveX);
		
		//Detect if device has gone out of scale
		if (tiltX > 100) tiltX = 100;
		else if (tiltX < -100) tiltX = -100;
		
		if (tiltY > 100) tiltY = 100;
		else if (tiltY < -100) tiltY = -100;		
		}
	
	/*
	 * Sensor listener methods	
	 */

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d("SENSOR", "Sensor Event from " + event.sensor.getName());
		if (event.sensor.equals(sensor)) 
			{
			// Pitch is the negated angle of y against z and roll the angle of x against the y-z
			// magnitude, both in degrees; a flat reading of 0, 0, 9.81 gives 0 for each.
			pitch = (float)-(Math.atan2(event.values[1], event.values[2]) * (180D / Math.PI)); 
			roll = (float)(Math.atan2(event.values[0], Math.sqrt(Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2))) * (180D / Math.PI));
			Log.d("TILT", "Tilt: pitch=" + pitch + " \t roll=" + roll);
		}
	}
	
	/*
	 * GridWidget interface methods
	 */
	

	@Override
	public View getAsView() {
		return this;
	}

	@Override
	public int getColsNeeded() {
		return colSpan;
	}

	@Override
	public int getRowsNeeded() {
		return rowSpan;
	}

	@Override
	public String getWidgetObjectId() {
		return objectId;
	}

	/*
	 * View methods
	 */

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        sensorManager.registerListener(this, 
									   sensor,
									   SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDetachedFromWindow() {
		sensorManager.unregisterListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;

		// The raw action is switched on, so pointer-indexed multi-touch actions skip every case
		// but still return true.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:	//Update view when holding down
			// pitch and roll are 0 before the first sensor event, so an early touch reports 0, 0.
			computeTilt(roll, pitch);
			// listener is used without a null check, so setOnTwoAxisTiltChangedListener must be
			// called before the first touch.
			listener.onTwoAxisTiltChanged(tiltX, tiltY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			computeTilt(0, 0);
			listener.onTwoAxisTiltChanged(0, 0);
			break;
		}
		return handled;
	}
	
	
	
	/*
	 * CustomTwoAxisTiltView specific methods
	 */
	
	public void setCustomControlObjectId(String customControlObjectId) {
		this.objectId = customControlObjectId;
	}
	
	public void setOnTwoAxisTiltChangedListener(TwoAxisTiltListener listener) {
		this.listener = listener;
		}
}
