/*
 * Shows the LEGO ID mobile login page in a bordered web view and closes itself once a session has
 * been captured. On create it finishes at once with a toast if the shared LegoUserAuth singleton
 * already reports a login, or if no login config exists. Otherwise the web client, on each page
 * start and finish, passes the web view's cookies for the login URL to LegoUserAuth.processCookies
 * and then asks isLoggedIn. A load error shows a network dialog whose dismissal ends the activity
 * with an error toast.
 */
package com.alnolin.lms.ev3.retail.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.config.legoid.LegoIdConfig;
import com.alnolin.mindstorms.robotcommander.R;

/**
 * <p>Integrates with LEGO ID via a web view.</p>
 */
public class SignInActivity extends BaseActivity {

	public static final String TAG = SignInActivity.class.getSimpleName();

	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog builds the matching dialog for
	 * each.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_NETWORK_UNAVAILABLE = 1;
	private static final int DIALOG_NETWORK_ERROR = 2;

	private LegoUserAuth mLegoUserAuth;
	private String mLoginUrl;
	private WebView mWebView;
	private CookieManager mWebViewCookieManager;
	private WebViewClient mWebViewClient;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLegoUserAuth = LegoUserAuth.getInstance();

		// Checking first skips the login page entirely when captured cookies already include the
		// session identity cookie.
		if (mLegoUserAuth.isLoggedIn()) {
			displayUserLoggedIn();
			finish();
		} else {
			LegoIdConfig legoIdConfig = EV3Application.getConfig().getLegoIdConfig();
			if (legoIdConfig == null) {
				displayUserLoginError();
				finish();
			} else {
				mLoginUrl = legoIdConfig.getResources().getMobileLoginUrl();

				mWebViewCookieManager = CookieManager.getInstance();
				mWebViewCookieManager.setAcceptCookie(true);
				mWebView = new WebView(this);
				mWebViewClient = new WebViewClient() {

					// Set on the first page start so the progress dialog is shown only once; after
					// onPageFinished dismisses it, later page loads run without it.
					private boolean mProgressShown = false;

					/**
					 * <p>If has cookies, send them to LegoUserAuth to be parsed.</p>
					 * <p>Check to see if logged in based on them.</p>
					 */
					public boolean isLoggedIn() {
						// processCookies drops earlier entries with the same names before adding,
						// so calling this on every page event keeps the captured cookies current
						// instead of piling up duplicates.
						if (mWebViewCookieManager.hasCookies()) {
							mLegoUserAuth.processCookies(mWebViewCookieManager
									.getCookie(mLoginUrl));
						}
						
						return mLegoUserAuth.isLoggedIn();
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);

						if (!mProgressShown) {
							showDialog(DIALOG_PROGRESS);
							mProgressShown = true;
						}
						// Checked on page start too, so a redirect that follows a successful login
						// closes the activity before the next page renders.
						if (isLoggedIn()) {
							// User is already logged in.
							displayUserLoggedIn();
							finish();
						}

					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Loading every link in this same web view keeps the whole login flow, and
						// the cookies it sets, inside the shared CookieManager.
						view.loadUrl(url);
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						try {
							// dismissDialog throws IllegalArgumentException when this dialog id
							// was never shown, which is ignored here.
							dismissDialog(DIALOG_PROGRESS);
						} catch (IllegalArgumentException ignore) {
							// Ignore dismiss error
						}
						// The isFinishing guard avoids a second toast and finish when
						// onPageStarted already closed the activity for the same login.
						if (isLoggedIn() && !isFinishing()) {
							// If a user has logged in here, finish the
							// activity.
							displayUserLoggedIn();
							finish();
						}

					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						if (!isFinishing()) {
							showDialog(DIALOG_NETWORK_UNAVAILABLE);
							// Hiding the web view leaves only the dialog on screen; dismissing it
							// finishes the activity.
							view.setVisibility(View.GONE);
						}
					}

				};

				mWebView.setWebViewClient(mWebViewClient);
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.getSettings().setJavaScriptEnabled(true);

				int webViewMarginHorizontal = getResources()
						.getDimensionPixelSize(
								R.dimen.activity_signin_webview_margin_horizontal);
				int webViewMarginVertical = getResources()
						.getDimensionPixelSize(
								R.dimen.activity_signin_webview_margin_vertical);
				FrameLayout frameLayout = new FrameLayout(this);
				// Copies the content view's layout params so the frame covers the same area, then
				// insets it by the dimension margins.
				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
						getContentView().getLayoutParams());
				frameLayoutParams.setMargins(webViewMarginHorizontal,
						webViewMarginVertical, webViewMarginHorizontal,
						webViewMarginVertical);
				frameLayout.setLayoutParams(frameLayoutParams);
				frameLayout
						.setBackgroundResource(R.drawable.bg_signin_webview_border);
				frameLayout.addView(mWebView);
				getContentView().addView(frameLayout);

				// Loading starts only after the client is attached, so the first page's events
				// reach it.
				mWebView.loadUrl(mLoginUrl);
			}
		}
	}

	private void displayUserLoggedIn() {
		Toast.makeText(this,
				R.string.you_are_now_logged_in_,
				Toast.LENGTH_LONG).show();
	}

	private void displayUserLoginError() {
		Toast.makeText(this,
				R.string.an_error_occured_while_trying_to_login_,
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Loading...");
			break;
		case DIALOG_NETWORK_UNAVAILABLE: 
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setMessage(R.string.share_network_unavailable);
			b.setNeutralButton(R.string.dialog_btn_ok, null);

			dialog = b.create();
			// Any dismissal, whether by the OK button or otherwise, shows the error toast and
			// closes the activity.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					displayUserLoginError();
					finish();
				}
			});
			break;
		case DIALOG_NETWORK_ERROR:
			AlertDialog.Builder b2 = new AlertDialog.Builder(this);
			b2.setMessage(R.string.share_network_error);
			dialog = b2.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

}
