/*
 * A stored control's model: its type, id and JSON form; it builds its grid view and runtime
 * widget.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.content.Context;

import com.alnolin.lms.ev3.retail.custom.widget.I_RCWidget;

public interface WidgetObject {

	public int getWidgetType();

	public GridWidget makeView(Context context);

	public String getWidgetObjectId();

	public String getJsonString(com.google.gson.Gson serializer);
	
	public I_RCWidget asI_RCWidget();
}
