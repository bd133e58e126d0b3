/*
 * A Button that takes part in a widget grid through GridWidget. It returns itself as the view,
 * reports colSpan and rowSpan as the cells it needs, and reports whatever object id
 * setCustomControlObjectId last stored.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.mindstorms.robotcommander.R;

/**
 * Grid button of CustomButtonWidget, which reads its presses through the touch listener it sets.
 */
public class CustomButtonView extends Button implements GridWidget {

	public int colSpan;
	public int rowSpan;

	private String objectId;

	public CustomButtonView(Context context) {
		super(context);
		// A new button spans 2 by 2 cells; the span fields are public, so callers can resize it by
		// assigning them directly.
		colSpan = 2;
		rowSpan = 2;

		setBackgroundResource(R.drawable.button_base);
		setText(R.string.custom_button);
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
		// Null until setCustomControlObjectId has been called.
		return objectId;
	}

	public void setCustomControlObjectId(String customControlObjectId) {
		this.objectId = customControlObjectId;
	}
}
