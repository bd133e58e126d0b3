/*
 * Shows a share-info dialog built from a layout resource, and records in the application that this
 * dialog has been shown as soon as the fragment is created. The inner dialog uses the Theme_Trans
 * style and binds no click handlers, so the fragment's onClick receives nothing from it.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.mindstorms.robotcommander.R;

public class ShareInfoDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	public static ShareInfoDialogFragment newInstance() {
		ShareInfoDialogFragment frag = new ShareInfoDialogFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateDialog, so the flag is set before the dialog is built.
		EV3Application.setShareInfoDialogShown(getActivity(), true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MenuDialog(getActivity(), this);
	}

	class MenuDialog extends BaseDialog {

		public MenuDialog(Context context, View.OnClickListener listener) {
			super(context, R.style.Theme_Trans);
		}

		/** {@inheritDoc} */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.frag_share_info_dialog);
		}

	}

	@Override
	public void onClick(View v) {

	}
}
