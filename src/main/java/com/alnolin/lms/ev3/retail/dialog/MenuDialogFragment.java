/*
 * Shows the main overlay menu and turns each button tap into a navigation step: the system
 * Bluetooth settings, the camera screen, or the info dialog in place of this menu. The inner
 * MenuDialog inflates the layout and passes clicks to the fragment. The fragment's onClick
 * switches on the view id and dismisses the menu after each handled action.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.alnolin.lms.ev3.retail.camera.CameraActivity;
import com.alnolin.mindstorms.robotcommander.R;

public class MenuDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	public static MenuDialogFragment newInstance() {
		MenuDialogFragment f = new MenuDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MenuDialog(getActivity(), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bluetooth:
			Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(settingsIntent);
			this.dismiss();
			break;

		case R.id.btn_camera:
			Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
			// CLEAR_TOP closes any activities above an existing camera activity in the task
			// instead of stacking a new one on top.
			cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(cameraIntent);
			this.dismiss();
			break;

		case R.id.btn_info:
	        DialogFragment newFragment = InfoDialogFragment.newInstance();
	        // The info dialog is shown before this menu dismisses, so the user moves straight from
	        // the menu to the info dialog.
	        newFragment.show(getFragmentManager(), "about");
	        this.dismiss();
			break;

		// Other ids leave the menu open.
		default:
			break;
		}
	}

	/**
	 * Uses the overlay dialog theme and gives each of its four buttons the fragment as listener.
	 */
	public static class MenuDialog extends BaseDialog {
		private View.OnClickListener mListener;

		public MenuDialog(Context context, View.OnClickListener listener) {
			super(context, R.style.Theme_Dialog_Overlay);
			mListener = listener;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.frag_menu_dialog);
			findViewById(R.id.btn_bluetooth).setOnClickListener(mListener);
			findViewById(R.id.btn_camera).setOnClickListener(mListener);
			findViewById(R.id.btn_gallery).setOnClickListener(mListener);
			findViewById(R.id.btn_info).setOnClickListener(mListener);
		}
	}

}
