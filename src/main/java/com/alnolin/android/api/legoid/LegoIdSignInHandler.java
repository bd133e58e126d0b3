/*
 * Runs the sign-in flow for an account inside an embedded WebView and reports the outcome to an
 * ILegoIdSignIn observer. StartLoginProcedure starts cookie syncing, clears stored cookies, builds
 * a WebView and adds it to the holder given at construction. On every page start the CallBack
 * client calls checkLogin, which reads the cookies stored for the domain from
 * CoreSettingsProvider. When one holds an auth cookie, checkLogin stops the page and starts a
 * LegoHTTPGetHandler for the signed-in user, with this object as its IAsyncCaller.
 * notifyCallerOnPostExecute then parses the reply and hands the observer the result, a LegoIdUser
 * and that domain's cookie string.
 */
package com.alnolin.android.api.legoid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.CoreSettingsProvider;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPGetHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoIdSignInHandler implements IAsyncCaller{
    /**
     * Receives every page-load, error and completion callback; set once in the constructor.
     */
    private ILegoIdSignIn obs;	//observer
    /**
     * Stays null until checkLogin finds an auth cookie; cancelRequest checks for null before using
     * it.
     */
    private LegoHTTPGetHandler legoHttpHandler;
    private ViewGroup webviewHolder;
    private WebView webView;
    private Context ctx;
    private CookieManager cookieManager;
    private CookieSyncManager cookiesyncManager;
    /**
     * When null, the login URL is built with the no-argument overload; otherwise the locale is
     * passed through.
     */
    private String locale = null;

    public LegoIdSignInHandler(ViewGroup webviewplaceHolder,ILegoIdSignIn observer){
        obs = observer;
        webviewHolder = webviewplaceHolder;
        ctx = webviewplaceHolder.getContext();
    }


    public LegoIdSignInHandler(ViewGroup webviewplaceHolder, ILegoIdSignIn observer, String locale){
        obs = observer;
        webviewHolder = webviewplaceHolder;
        ctx = webviewplaceHolder.getContext();
        this.locale = locale;
    }


    /**
     * Cookie syncing and cookie clearing run before the WebView is created and starts loading.
     * Each call builds a new WebView and adds it to the holder.
     */
    public void StartLoginProcedure(){
        setupCookieSyncManager();
        setupCookieManager();
        this.webviewHolder.addView(setupWebView());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView setupWebView(){
    webView = new WebView(ctx);

        // Initial scale 1, overview mode and a wide viewport make the WebView lay the page out
        // zoomed out to fit its width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new CallBack());
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        webView.requestFocus(View.FOCUS_DOWN);
        // Gives the view focus on touch down and up if it lacks it; returning false leaves the
        // touch for the WebView's own handling.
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
        if(locale!=null){
            webView.loadUrl(LegoIdSettingsProvider.getEnvironmentSettings().LEGOID_LOGIN_URL(locale));
        }
        else{
            webView.loadUrl(LegoIdSettingsProvider.getEnvironmentSettings().LEGOID_LOGIN_URL());
        }

        Log.d("webview init: ","init");
        return webView;

    }

    /**
     * Only stops cookie syncing; StartLoginProcedure is the only place that starts it again.
     */
    public void onPause(){
        if(cookiesyncManager != null) {
            cookiesyncManager.stopSync();
        }
    }

    /**
     * The sync manager is created once and reused; startSync runs on every call.
     */
    private void setupCookieSyncManager(){
        if(cookiesyncManager==null) {
            cookiesyncManager = CookieSyncManager.createInstance(ctx);
        }
        cookiesyncManager.startSync();
    }


    /**
     * removeAllCookie runs on every call, not just the first, so cookies from an earlier session
     * are cleared before checkLogin can see them.
     */
    private void setupCookieManager(){
        if(cookieManager == null) {
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }
        cookieManager.removeAllCookie();
    }


    /**
     * If parsing fails, the values read so far are kept. Unparseable text gives success false and
     * username "". A reply whose IsAuthenticated is true but has no UserName gives success true
     * with username "".
     */
    @Override
    public void notifyCallerOnPostExecute(String result) {
        Boolean success = false;
        String username = "";
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(result);
            success = jsonobject.getBoolean("IsAuthenticated");
            username = jsonobject.get("UserName").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        obs.onLEGOIdsignInComplete(success, new LegoIdUser(username, success), cookieManager.getCookie(CoreSettingsProvider.getEnvironmentSettings().LEGO_DOMAIN_URL()).toString());
    }

    /**
     * Runs on every page start and does nothing while no matching cookie is present. Each page
     * start that still finds one creates a new handler and overwrites legoHttpHandler, so
     * cancelRequest reaches only the most recent request.
     */
    private void checkLogin(){
        if(cookieManager != null) {
            String cookies = cookieManager.getCookie(CoreSettingsProvider.getEnvironmentSettings().LEGO_DOMAIN_URL());
            // An auth cookie on the LEGO domain means the user has signed in
            if (cookies != null && (cookies.contains(".ASPXAUTH") || cookies.contains("L.S"))) {
                webView.stopLoading();
                legoHttpHandler = new LegoHTTPGetHandler(this, ctx, LegoIdSettingsProvider.getEnvironmentSettings().LEGO_ID_GET_SIGNED_IN_USER(), new ArrayList<>());
                legoHttpHandler.execute();
            }
        }
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage) {
        obs.onLEGOIdConnectionError(error, errorMessage);
    }

    /**
     * WebView client that drives the flow: page starts trigger the cookie check, and loads, errors
     * and SSL failures are reported.
     */
    private class CallBack extends WebViewClient {

        public void onPageStarted(WebView view,String url, Bitmap bm){
            // Exact, case-insensitive match against the no-locale login URL only. Any other URL
            // skips the started notification, but checkLogin still runs.
            if(url.equalsIgnoreCase(LegoIdSettingsProvider.getEnvironmentSettings().LEGOID_LOGIN_URL())){
                obs.onLEGOIdSignInUrlLoadStarted();
            }
            checkLogin();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Any page with a certificate error is refused, and the observer is not told.
            handler.cancel() ;
            Log.d("sslerror","handler cancel");
        }

        @Override
        public void  onPageFinished(WebView view, String url) {
            // Reported for every page that finishes, not just the login page.
            obs.onLEGOIdSignInUrlLoadCompleted();
            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, java.lang.String description, java.lang.String failingUrl){
            // Replaces the failed page with an empty HTML document before passing the error code
            // and description to the observer.
            String errors = "<html><head></head><body></body></html>";
            view.loadData(errors, "text/html", null);
            obs.onLEGOIdLoadUrlErrorReceived(errorCode, description);
        }
    }


    @Override
    public void cancelRequest() {
        // A request that has already finished or been cancelled is left alone; cancel(true) is
        // sent only to a pending or running task.
        if(legoHttpHandler != null && (legoHttpHandler.getStatus() == AsyncTask.Status.RUNNING || legoHttpHandler.getStatus() == AsyncTask.Status.PENDING)) {
            legoHttpHandler.cancel(true);
        }
    }

    @Override
    public void notifyCallerOnRequestCancelled() {

    }


    @Override
    public void executeRequest() {
        // The user request is started only from checkLogin; calling this throws.
        throw new UnsupportedOperationException();
    }
}
