/*
 * Describes a custom control's model object, which can be written to JSON with Gson and restored
 * from a JSONObject, reporting success. It also gives its id and type, its I_RCWidget form and a
 * view.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.content.Context;

import com.google.gson.Gson;
import com.alnolin.lms.ev3.retail.custom.widget.I_RCWidget;

import org.json.JSONException;
import org.json.JSONObject;

public interface CustomControlWidgetObjectI {

    String getJsonString(Gson gson);

    boolean readFromJson(JSONObject newObjectData) throws JSONException;

    String getWidgetObjectId();

    int getWidgetType();

    I_RCWidget asI_RCWidget();

    CustomControlViewI makeView(Context context);
}
