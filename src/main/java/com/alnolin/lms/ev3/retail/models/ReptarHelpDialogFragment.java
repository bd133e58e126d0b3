/*
 * Wraps ReptarHelpDialog in a frameless dialog fragment and creates it with an empty argument
 * bundle.
 */
package com.alnolin.lms.ev3.retail.models;

import android.app.Dialog;
import android.os.Bundle;

import com.alnolin.lms.ev3.retail.dialog.BaseDialogFragment;

public class ReptarHelpDialogFragment extends BaseDialogFragment {

	/**
	 * Creates a new help dialog
	 *
	 * @return a new Reptar help dialog
	 */
	public static ReptarHelpDialogFragment newInstance() {
		ReptarHelpDialogFragment fragment = new ReptarHelpDialogFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getActivity() supplies the context, so this requires the fragment to be attached.
		Dialog dialog = new ReptarHelpDialog(this, getActivity(), getFragmentManager());
		return dialog;
	}
}
