/*
 * Shows a 1x1 grid image that switches between on and off contact images when notified through
 * OnTouchedListener; it has no touch handling of its own.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.widget.CustomTouchSensorWidget.OnTouchedListener;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomTouchSensorView extends ImageView implements GridWidget, OnTouchedListener{
	
	/**
	 * Grid spans read by getColsNeeded and getRowsNeeded; init sets both to 1.
	 */
	public int colSpan;
	public int rowSpan;
	
	private String objectId;

	public CustomTouchSensorView(Context context) {
		super(context);
		init();
	}

	public CustomTouchSensorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		colSpan = 1;
		rowSpan = 1;
		
		setBackgroundResource(R.drawable.contactsensor_off);
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
	 * OnTouchedListener interface methods
	 */
	
	@Override
	public void onTouched(boolean state) {
		// Each change is posted to the view's message queue, so setBackgroundResource runs on the
		// UI thread even when onTouched is called from another thread; true shows the on image,
		// false the off image.
		if (state == true)
			post(new Runnable() {
			@Override
			public void run() {
				setBackgroundResource(R.drawable.contactsensor_on);
				}
			});
		else
			post(new Runnable() {	
			@Override
			public void run() {
				setBackgroundResource(R.drawable.contactsensor_off);
				}
			});
	}
	
	/*
	 * CustomTouchSensorView specific methods
	 */
	
	public void setCustomControlObjectId(String customControlObjectId) {
		// Returned as is by getWidgetObjectId; null until this is called.
		this.objectId = customControlObjectId;
	}

}
