/*
 * Shows an info menu of links and legal pages and sends each tap to a browser, an in-app activity
 * or a network-unavailable message. The fragment is the click listener for the items of the inner
 * MenuDialog. onClick maps each view id to a configured URL or a direct activity launch. The login
 * state is recorded at creation, and if it differs on resume, an app-wide user state refresh runs.
 */
package com.alnolin.lms.ev3.retail.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.config.ConfigUrlKey;
import com.alnolin.lms.ev3.retail.terms.NuanceTermsActivity;
import com.alnolin.lms.ev3.retail.terms.TermsAndConditionsActivity;
import com.alnolin.lms.ev3.retail.user.LegoUserAuth;
import com.alnolin.mindstorms.robotcommander.R;

public class InfoDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Login state taken in onCreate; onResume compares it with the current state to detect a
	 * change.
	 */
	private boolean mIsUserLoggedIn;

	public static InfoDialogFragment newInstance() {
        InfoDialogFragment f = new InfoDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsUserLoggedIn = LegoUserAuth.getInstance().isLoggedIn();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	return new MenuDialog(getActivity(), this);
    }

    @Override
	public void onResume() {
    	super.onResume();
    	boolean isLoggedIn = LegoUserAuth.getInstance().isLoggedIn();
    	if (mIsUserLoggedIn != isLoggedIn) {
        	EV3Application.refreshAppUserState(getActivity());
    	}
	}

	@Override
	public void onClick(View v) {
		// Stays null for ids that return early; the other cases read it from the app config, which
		// can give an empty or null value.
		String url = null;
		switch (v.getId()) {
		case R.id.txt_about_lego: url = EV3Application.getConfig().getUrl(ConfigUrlKey.LEGO_MINDSTORMS); break;
		// The terms and Nuance items open in-app activities and return before the URL check.
		case R.id.txt_terms:
			Intent termsIntent = new Intent(getActivity(), TermsAndConditionsActivity.class);
			startActivity(termsIntent);
			return;
		case R.id.txt_privacy: url = EV3Application.getConfig().getUrl(ConfigUrlKey.PRIVACY_POLICY); break;
		case R.id.txt_cookie: url = EV3Application.getConfig().getUrl(ConfigUrlKey.COOKIE_POLICY); break;
		case R.id.txt_bottle_rocket: url = EV3Application.getConfig().getUrl(ConfigUrlKey.ABOUT_BOTTLE_ROCKET); break;
		case R.id.txt_support: url = EV3Application.getConfig().getUrl(ConfigUrlKey.PRODUCT_SUPPORT); break;
		case R.id.txt_nuance:
			Intent nuanceIntent = new Intent(getActivity(), NuanceTermsActivity.class);
			startActivity(nuanceIntent);
			return;
		// Unknown ids do nothing.
		default:
			return;
		}

		// A null or empty URL shows the network-unavailable message instead of opening anything.
		if (!TextUtils.isEmpty(url)) {
			switch (v.getId()) {
			// This link asks for confirmation before leaving the app; brUrl is a final copy so the
			// anonymous listener can capture it.
			case R.id.txt_bottle_rocket:
				final String brUrl = url;
				if (!TextUtils.isEmpty(url)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.dialog_leaving_app);
					// A null listener means cancel only closes the prompt.
					builder.setNegativeButton(R.string.dialog_btn_cancel, null);
					builder.setPositiveButton(R.string.dialog_btn_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent bottleRocketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(brUrl));
							startActivity(bottleRocketIntent);
						}
					});
					builder.create().show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.network_unavailable);
					builder.show();
				}
				break;

			// Every other URL opens straight away with ACTION_VIEW and is handed to whatever app
			// handles the link.
			default:
				Intent aboutLegoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(aboutLegoIntent);
				break;
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.network_unavailable);
			builder.show();
		}
	}

    /**
     * Inflates the info layout and gives every item the same listener, the fragment, so all
     * routing happens in the fragment's onClick.
     */
    private static class MenuDialog extends BaseDialog {

    	private View.OnClickListener mListener;

		public MenuDialog(Context context, View.OnClickListener listener) {
			super(context);
			mListener = listener;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.frag_info_dialog);

			findViewById(R.id.txt_about_lego).setOnClickListener(mListener);
			findViewById(R.id.txt_privacy).setOnClickListener(mListener);
			findViewById(R.id.txt_cookie).setOnClickListener(mListener);
			findViewById(R.id.txt_terms).setOnClickListener(mListener);
			findViewById(R.id.txt_bottle_rocket).setOnClickListener(mListener);
			findViewById(R.id.txt_support).setOnClickListener(mListener);
			findViewById(R.id.txt_nuance).setOnClickListener(mListener);
		}
    }
}
