/*
 * A view that occupies a block of rows and columns and has an id.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.view.View;

public interface GridWidget {

	public int getRowsNeeded();

	public int getColsNeeded();

	public View getAsView();

	public String getWidgetObjectId();

}
