/*
 * Tests the in-game web views on Robolectric. The engine's static calls reserve an id at once and
 * post the work that builds a WebViewOGL into the main layout to the UI thread, so each call is
 * followed by idleMainLooper. Page loads are never real: tests fire the registered WebViewClient's
 * onPageFinished by hand, which is what releases JS queued for the page and enables back
 * navigation. The page's side is the object registered as JSInterface, called by reflection, and
 * what reaches the engine is checked through its recorded calls. Ids come from a static 100-slot
 * table that video views share.
 */
package com.tornevex.HouseOfFun.vogl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The engine's in-game web views (HOFActivity.CreateWebViewOGL*, WebViewOGL_*, DeleteVOGLView). */
@RunWith(RobolectricTestRunner.class)
public class WebViewOGLTest {
    /**
     * Never fetched; the shadow only records it as the last loaded URL.
     */
    private static final String URL = "https://games.example/inbox";

    /**
     * Kept so the file chooser test can deliver an activity result to it.
     */
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
    }

    @After
    public void deleteAll() {
        // The manager is static: views left by one test would hold ids in the next
        for (int id = 0; id < 100; id++) HOFActivity.DeleteVOGLView(id);
        // The removals run on the UI thread, so the layout is clean only after this idle.
        ShadowLooper.idleMainLooper();
    }

    /** What the engine does: create at texture 5, native id 7, place 10,20, size 300x200. */
    private static int create(String js) {
        int id = HOFActivity.CreateWebViewOGLWithMessageHandler(URL, js, 5, 7, 10, 20, 300, 200, false, false);
        // Returns only after the view exists in the main layout, so newest() finds it.
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** The web views in the main layout, in the order they were added. */
    private static List<WebViewOGL> views() {
        // Child order is the order the views were added, as long as nothing was inserted at an
        // earlier index.
        RelativeLayout main = HOFActivity.GetMainLayout();
        List<WebViewOGL> found = new ArrayList<>();
        for (int i = 0; i < main.getChildCount(); i++) {
            View v = main.getChildAt(i);
            if (v instanceof WebViewOGL) found.add((WebViewOGL) v);
        }
        return found;
    }

    private static WebViewOGL newest() {
        List<WebViewOGL> all = views();
        // Throws IndexOutOfBoundsException when no web view exists.
        return all.get(all.size() - 1);
    }

    private static void pageFinished(WebViewOGL wv) {
        // Stands in for a real load finishing; the idle runs whatever the client posted in
        // response.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, URL);
        ShadowLooper.idleMainLooper();
    }

    private static void callBridge(WebViewOGL wv, String method, Class<?> type, Object arg) throws Exception {
        Object bridge = shadowOf(wv).getJavascriptInterface("JSInterface");
        // Looked up by name on the object's runtime class; setAccessible is needed when that class
        // is not public, or invoke would be refused.
        Method m = bridge.getClass().getMethod(method, type);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    @Test
    public void engineCreatesWebViewThatLoadsRunsQueuedJsTalksBackAndIsDeleted() throws Exception {
        int id = create("init();");
        WebViewOGL wv = newest();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wv.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 300, 200}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
        // The view counts as loaded only after the page-finished event, not when the load starts.
        assertFalse(HOFActivity.WebViewOGL_checkEndLoadUrl(id));

        pageFinished(wv);
        assertTrue(HOFActivity.WebViewOGL_checkEndLoadUrl(id));
        assertTrue(Engine.calls("SetWebViewURL").contains("SetWebViewURL " + URL));
        // The JS given at creation ran only after the page finished, sent as a javascript: URL
        // that defines a numbered function around the code and calls it.
        assertEquals("javascript:var VOGLfunc2 = function () {init();};VOGLfunc2();", shadowOf(wv).getLastLoadedUrl());

        callBridge(wv, "onMessageReceived", String.class, "{\"collect\":1}");
        // Messages reach the engine under the native id 7, not the slot id.
        assertEquals("[onWebViewMessage 7 {\"collect\":1}]", Engine.calls("onWebViewMessage").toString());

        assertTrue(HOFActivity.DeleteVOGLView(id));
        ShadowLooper.idleMainLooper();
        // After the idle the view is detached from the layout, and the freed id reports no load.
        assertNull(wv.getParent());
        assertFalse(HOFActivity.WebViewOGL_checkEndLoadUrl(id));
    }

    @Test
    public void idsAreTheLowestFreeSlotAndAReusedIdIgnoresItsOldViewsPageEvents() {
        // Two creates before the UI thread builds either view still get two ids
        int a = HOFActivity.CreateWebViewOGL(URL, "", 5, 7, 0, 0, 100, 100, false, false);
        // Both ids are reserved synchronously, before either view is built, so the second create
        // cannot take the first's slot.
        int b = HOFActivity.CreateWebViewOGL(URL, "", 6, 8, 0, 0, 100, 100, false, false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, a);
        assertEquals(1, b);
        WebViewOGL old = views().get(0);
        WebViewClient oldClient = shadowOf(old).getWebViewClient();

        HOFActivity.DeleteVOGLView(a);
        ShadowLooper.idleMainLooper();
        // Slot 0 is free again and is the lowest, so the new view gets the same id.
        int c = create("");
        assertEquals(a, c);
        // The deleted view's late page-finished must not mark the new one loaded
        oldClient.onPageFinished(old, URL);
        // The old client belongs to the deleted view, so its event must not change the state of
        // the view now holding id 0.
        assertFalse(HOFActivity.WebViewOGL_checkEndLoadUrl(c));
        pageFinished(newest());
        assertTrue(HOFActivity.WebViewOGL_checkEndLoadUrl(c));

        // 100 slots: with 0..99 reserved the engine gets -1
        for (int i = 2; i < 100; i++) assertEquals(i, HOFActivity.CreateWebViewOGL(URL, "", 5, 7, 0, 0, 10, 10, false, false));
        // Video creates draw from the same table, so with every slot held they get -1 before any
        // view is made.
        assertEquals(-1, HOFActivity.CreateVideoViewOGL(URL, 9, 3, 0, 0, 10, 10));
    }

    @Test
    public void disableAndEnableRenderHideAndShowTheViewAndPosAndSizeMoveIt() {
        int id = create("");
        WebViewOGL wv = newest();
        HOFActivity.WebViewOGL_DisableRender(id);
        ShadowLooper.idleMainLooper();
        // Disabling render hides the view with GONE, which also frees its layout space.
        assertEquals(View.GONE, wv.getVisibility());
        HOFActivity.WebViewOGL_EnableRender(id);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, wv.getVisibility());

        // Arguments are left, top, width, height, applied as margins and size in the layout
        // params.
        HOFActivity.WebViewOGL_SetPosAndSize(id, 40, 50, 120, 90);
        ShadowLooper.idleMainLooper();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wv.getLayoutParams();
        assertArrayEquals(new int[] {40, 50, 120, 90}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});

        // Back only once the page has loaded and has history
        shadowOf(wv).setCanGoBack(true);
        HOFActivity.WebViewOGL_Goback(id);
        ShadowLooper.idleMainLooper();
        // Even with history, going back is ignored while the page has not finished loading.
        assertEquals(0, shadowOf(wv).getGoBackInvocations());
        pageFinished(wv);
        assertTrue(HOFActivity.WebViewOGL_canGoBack(id));
        HOFActivity.WebViewOGL_Goback(id);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
    }

    @Test
    public void jsIsWrappedInNamedFunctionsAndErrorsReachTheEngine() throws Exception {
        int id = HOFActivity.CreateWebViewOGL(URL, "", 5, 7, 10, 20, 300, 200, false, false);
        ShadowLooper.idleMainLooper();
        WebViewOGL wv = newest();
        // Without the message handler there is no bridge until the engine adds it
        assertNull(shadowOf(wv).getJavascriptInterface("JSInterface"));
        HOFActivity.WebViewOGL_AddWebViewMessageHandler(id);
        ShadowLooper.idleMainLooper();

        // addJS returns the number used in the wrapper's function name; a JS added before the page
        // finishes waits for it.
        int f = HOFActivity.WebViewOGL_addJS("return score;", id);
        // id + 1 was never created, so -1 is returned.
        assertEquals(-1, HOFActivity.WebViewOGL_addJS("x();", id + 1));
        pageFinished(wv);
        assertEquals("javascript:var VOGLfunc" + f + " = function () {return score;};VOGLfunc" + f + "();", shadowOf(wv).getLastLoadedUrl());

        // Runs through evaluateJavascript in a try/catch that calls the bridge's OnJsError with
        // the native id 7 on a thrown error.
        HOFActivity.WebViewOGL_PerformJsCode("spin()", id);
        ShadowLooper.idleMainLooper();
        assertEquals("try{spin()} catch (err) { if (JSInterface) { JSInterface.OnJsError(7); } }", shadowOf(wv).getLastEvaluatedJavascript());
        callBridge(wv, "OnJsError", int.class, 7);
        // The page's error call reaches the engine as JsEvalError with the same native id.
        assertEquals("[JsEvalError 7]", Engine.calls("JsEvalError").toString());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        create("");
        WebViewOGL wv = newest();
        // An array holder lets the anonymous callback store the value it is given.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) { got[0] = value; }
        };
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Returning true means the client takes the request and will answer the page's callback.
        assertTrue(wv.getWebChromeClient().onShowFileChooser(wv, page, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        }));
        Uri photo = Uri.parse("content://media/external/images/1");
        // receiveResult matches the activity the client started for this very intent, so the
        // chooser must have launched the params' createIntent() for a result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, got[0]);
    }
}
