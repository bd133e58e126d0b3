/*
 * Adds nothing to Dialog: both constructors pass straight to the superclass, the second with a
 * theme resource id.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.Dialog;
import android.content.Context;

/** Base class of the dialogs the app's dialog fragments create. */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}
}
