/*
 * Shows the account sign-up page in an embedded WebView and reports its progress to an
 * ILegoIdSignUp observer. StartLoginProcedure builds the WebView, loads the sign-up URL (localized
 * when a locale was supplied) and adds it to the holder. The CallBackSignUp client watches each
 * page start for one of two completion URLs, the regular one and the one for under-13 sign-ups. A
 * match stops loading and triggers the matching completion callback, and when either completion
 * page finishes the view is blanked. Cookies are neither cleared nor read.
 */
package com.alnolin.android.api.legoid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LegoIdSignUpHandler {

    private ViewGroup webviewHolder;
    private WebView webView;
    private Context ctx;
    private ILegoIdSignUp obs;
    private String locale = null;

    public LegoIdSignUpHandler(ViewGroup webviewplaceHolder, ILegoIdSignUp observer) {
        obs = observer;
        webviewHolder = webviewplaceHolder;
        ctx = webviewplaceHolder.getContext();
    }

    public LegoIdSignUpHandler(ViewGroup webviewplaceHolder, ILegoIdSignUp observer, String locale) {
        obs = observer;
        webviewHolder = webviewplaceHolder;
        ctx = webviewplaceHolder.getContext();
        this.locale = locale;
    }


    /**
     * Each call creates a new WebView and adds it to the holder; nothing removes an earlier one.
     */
    public void StartLoginProcedure() {
        this.webviewHolder.addView(setupWebView());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView setupWebView() {
        webView = new WebView(ctx);

        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new CallBackSignUp());
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        webView.requestFocus(View.FOCUS_DOWN);
        // Gives the view focus on touch down and up if it lacks it; returning false lets the
        // WebView still handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // A non-null locale selects the localized sign-up URL; otherwise the default one is
        // loaded.
        if (locale != null) {
            webView.loadUrl(LegoIdSettingsProvider.getEnvironmentSettings().LEGO_ID_SIGN_UP_URL(locale));
        } else {
            webView.loadUrl(LegoIdSettingsProvider.getEnvironmentSettings().LEGO_ID_SIGN_UP_URL());
        }


       return webView;

    }

    /**
     * Drops the WebView reference; callbacks that come later use the view they are given.
     */
    public void onPause() {
        // The null check makes repeated calls harmless; after the first, webView is already null.
        if (webView != null) {
            webView.stopLoading();
            webView = null;
        }
    }

    private class CallBackSignUp extends WebViewClient {

        /**
         * Three outcomes, each by exact, case-insensitive URL match. The regular completion URL
         * gives onLEGOIdSignUpComplete, the under-13 completion URL gives
         * onLEGOIdSignUpBelow13Complete, and any other URL gives onLEGOIdSignUpUrlLoadStarted.
         * Both completion URLs are read without a locale.
         */
        public void onPageStarted(WebView view, String url, Bitmap bm) {
            if (url.equalsIgnoreCase(LegoIdSettingsProvider.getEnvironmentSettings().LEGO_SIGN_UP_COMPLETE_BASE_URL())) {
                Log.d("sign up: ", "completed");
                view.stopLoading();
                obs.onLEGOIdSignUpComplete();
            }else
                if (url.equalsIgnoreCase(LegoIdSettingsProvider.getEnvironmentSettings().LEGO_SIGN_UP_BELOW_13_COMPLETE_URL())) {
                    Log.d("sign up: ", "completed below 13");
                    view.stopLoading();
                    obs.onLEGOIdSignUpBelow13Complete();
                }
                else {
                    obs.onLEGOIdSignUpUrlLoadStarted();
                }

        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the two completion URLs trigger anything here; other pages finish without
            // notifying the observer.
            if (url.equalsIgnoreCase(LegoIdSettingsProvider.getEnvironmentSettings().LEGO_SIGN_UP_COMPLETE_BASE_URL())
                    || url.equalsIgnoreCase(LegoIdSettingsProvider.getEnvironmentSettings().LEGO_SIGN_UP_BELOW_13_COMPLETE_URL())) {
                Log.d("sign up: ", "page finished - url: " + url);
                String errors = "<html><head></head><body></body></html>";
                // Blanks the view with empty HTML so the completion page's content is not left on
                // screen.
                view.loadData(errors, "text/html", null);
                obs.onLEGOIdSignUpUrlLoadCompleted();
            }

        }

        public void onReceivedError(WebView view, int errorCode, java.lang.String description, java.lang.String failingUrl) {
            // Replaces the failed page with empty HTML before reporting the error code and
            // description.
            String errors = "<html><head></head><body></body></html>";
            view.loadData(errors, "text/html", null);
            obs.onLEGOIdLoadUrlErrorReceived(errorCode, description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Pages with certificate errors are refused without telling the observer.
            handler.cancel() ;
        }

    }

}
