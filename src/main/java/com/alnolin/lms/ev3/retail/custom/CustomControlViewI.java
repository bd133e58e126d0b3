/*
 * Describes a control's on-screen view: the grid cells it needs, its Android View, and the widget
 * object id.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.view.View;

public interface CustomControlViewI {

	int getColsNeeded();

	int getRowsNeeded();

	View getAsView();

	String getWidgetObjectId();
}
