package com.melvaren.one.reward.popup;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Bridge the popup page reaches as "APP". setAsComplete() is called once the page has loaded.
 */
public class JSInterface {

    private final static String TAG = "OneServicePopup";

    private final OneRewardPopup popup;

    public JSInterface(OneRewardPopup popup) {
        this.popup = popup;
    }

    /**
     * Runs on the WebView's JavaScript thread. The page loaded, so the timeout no longer applies
     * and the web view replaces the spinner (setWebViewAsVisible posts to the UI thread).
     */
    @JavascriptInterface
    public void setAsComplete() {
        Log.d(TAG, "setAsComplete");
        popup.cancelTimer();
        popup.setWebViewAsVisible();
    }

    /**
     * The page calls it as APP.onDataFromPopup(data) to hand its data to the popup's caller.
     */
    @JavascriptInterface
    public void onDataFromPopup(String data) {
        popup.onDataFromPopup(data);
    }
}
