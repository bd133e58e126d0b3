/*
 * Shows a frameless overlay dialog with a help button and a continue button, both handled by the
 * fragment itself. The fragment passes itself to its inner dialog as the click listener, so clicks
 * come back to onClick and are told apart by view id. Continue dismisses the dialog. Help opens
 * the connection support address from the application config in a viewing activity, or shows a
 * network alert when that address is empty.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.config.ConfigUrlKey;
import com.alnolin.mindstorms.robotcommander.R;

public class PairingTutorialDialogFragment extends BaseDialogFragment implements View.OnClickListener {
private static final String TAG = "PairingTutorialDialogFragment";

	public static PairingTutorialDialogFragment newInstance() {
		PairingTutorialDialogFragment frag = new PairingTutorialDialogFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog gets the fragment as its listener, so button clicks from the dialog's layout
		// reach this fragment's onClick.
		return new MenuDialog(getActivity(), this);
	}

	private static class MenuDialog extends BaseDialog {

		private View.OnClickListener mListener;

		public MenuDialog(Context context, View.OnClickListener listener) {
			super(context, R.style.Theme_Dialog_Overlay);
			mListener = listener;
		}

		/** {@inheritDoc} */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.frag_pairing_tutorial_dialog);
			findViewById(R.id.btn_help).setOnClickListener(mListener);
			findViewById(R.id.btn_continue).setOnClickListener(mListener);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_continue: {
				dismiss();
				break;
			}
			case R.id.btn_help: {
				String helpUrl = EV3Application.getConfig().getUrl(ConfigUrlKey.CONNECTION_SUPPORT);
				// TextUtils.isEmpty is true for null and for a zero-length string, so a config
				// with no address shows the alert instead of starting an intent with nothing to
				// open.
				if (!TextUtils.isEmpty(helpUrl)) {
					Intent bottleRocketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
					startActivity(bottleRocketIntent);
				} else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage(R.string.network_unavailable);
					alertBuilder.show();
					Log.w(TAG, "We were not ready, help URL was empty!");
				}
				break;
			}
		}
	}
}
