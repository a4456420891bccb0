/*
 * Routes WebView navigation between the in-app view and an external browser, and reports each URL
 * to native code. onPageFinished marks a completed load and notifies the VOGL manager with this
 * client's ids. After that, both shouldOverrideUrlLoading overloads consult
 * shouldOpenInExternalChrome and hand qualifying links to openUrlInExternal. m_ExternalInProgress
 * stays set from that call until the delayed intent launch 500 ms later, so a burst of navigations
 * opens only one external activity.
 */
package com.tornevex.HouseOfFun.vogl;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.AnanasApplication;
import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.LogH;

public class CWebClient extends WebViewClient {
    final String LOG_TAG = "VOGLManager";

    private int m_id;
    private int m_webViewUID;
    /**
     * Set on the first finished page and never cleared, so only links followed after some page has
     * finished loading can leave the app.
     */
    private boolean m_PageLoaded = false;
    private boolean m_ExternalInProgress = false;
    private boolean m_enableURLOpenInExternalBrowser = false;

    public CWebClient(int id, int webViewUID) {
        m_id = id;
        m_webViewUID = webViewUID;
    }

    public void enableURLOpenInExternalBrowser(boolean enable) {
        LogH.i(LOG_TAG, "enableURLOpenInExternalBrowser " + enable);
        m_enableURLOpenInExternalBrowser = enable;
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LogH.i(LOG_TAG, "URLfinished " + url);
        JniCommon.SetWebViewURL(url);
        HOFActivity.GetVOGLManager().onPageFinished(m_id, m_webViewUID);
        m_PageLoaded = true;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(LOG_TAG, "shouldOverrideUrlLoadingOld() URL : " + url);
        JniCommon.SetWebViewURL(url);
        // Pre-N devices pass -1 for redirect and gesture, which neither check in
        // shouldOpenInExternalChrome rejects, so only the enable flag, the page-loaded state and
        // the http(s) scheme decide. While an external launch is pending, every URL here is
        // intercepted and then dropped by the guard in openUrlInExternal.
        if (m_ExternalInProgress || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && shouldOpenInExternalChrome(url, -1, -1))) {
            openUrlInExternal(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        boolean isRedirect = request.isRedirect();
        boolean hasGesture = request.hasGesture();
        Log.i(LOG_TAG, "shouldOverrideUrlLoadingNew() URL : " + url);
        JniCommon.SetWebViewURL(url.toString());
        // Example: with the feature enabled and a page loaded, a tapped https link that is not a
        // redirect goes external. The same URL reached by a redirect, or without a user gesture,
        // stays in the WebView.
        if (shouldOpenInExternalChrome(url.toString(), isRedirect ? 1 : 0, hasGesture ? 1 : 0)) {
            openUrlInExternal(url.toString());
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    private boolean shouldOpenInExternalChrome(final String url, int sIsRedirect, int sHasGesture) {
        if (!m_enableURLOpenInExternalBrowser) {
            return false;
        }
        if (!m_PageLoaded) {
            return false;
        }
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            return false;
        }
        if (sIsRedirect == 1) { //  (isRedirect) just for API 24 or higher
            return false;
        }
        if (sHasGesture == 0) { //  (hasGesture) just for API 24 or higher
            return false;
        }
        return true;
    }

    private void openUrlInExternal(final String url) {
        if (m_ExternalInProgress) {
            return;
        }
        m_ExternalInProgress = true;
        // The Handler is created inside the UI-thread runnable so it binds to the main looper. The
        // flag is cleared just before the intent starts, which reopens the gate.
        AnanasApplication.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        m_ExternalInProgress = false;
                        final Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        HOFActivity.GetHOFActivity().startActivity(externalIntent);
                    }
                }, 500);
            }
        });
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.i(LOG_TAG, "onReceivedSslError() use default ");
        // SSL errors are left to WebViewClient's default handling, which cancels the load.
        super.onReceivedSslError(view, handler, error);
    }

}
