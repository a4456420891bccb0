/*
 * Tests the reward popup activity, which OneRewardPopup.open or OneRewardUnity.openPopup starts
 * from a caller activity. Each test builds the popup from the intent the caller started, finds its
 * WebView, which loads the config's widget URL, and drives the page callbacks and JavaScript
 * interface. Events such as page data, close and timeout go to the given callback, to a Unity
 * message, or out as a broadcast when no callback is given. close() finishes the current popup,
 * and the @After call keeps a popup left open from timing out into a later test.
 */
package com.tornevex.HouseOfFun.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvaren.one.reward.popup.JSInterface;
import com.melvaren.one.reward.popup.OneRewardPopup;
import com.melvaren.one.reward.popup.PopupConfig;
import com.melvaren.one.reward.unity.OneRewardUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The reward popup (OneRewardPopup.open/close, OneRewardUnity.openPopup/closePopup). */
@RunWith(RobolectricTestRunner.class)
public class OneRewardPopupTest {
    /**
     * Links under this base stay inside the popup's WebView; other links leave it.
     */
    private static final String CDN = "https://cdn.example/reward";

    private Activity caller;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() runs the full lifecycle so the caller can start the popup activity.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void close() {
        // A popup left open would report its timeout into a later test
        OneRewardPopup.close();
    }

    private static PopupConfig config(String deeplink, String orientation) {
        // Only the deeplink and orientation vary between tests; the other arguments are kept
        // fixed.
        return new PopupConfig(5.27f, CDN, "app-key", "user-1", "session-1", "coins", deeplink, "en", orientation, 0, 0, 1, "daily/index.html", "1700000000");
    }

    /** Builds the activity the caller's open() started, as Android does. */
    private ActivityController<OneRewardPopup> started() {
        // Takes the pending start from the caller, so each open must be followed by exactly one
        // call here.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(OneRewardPopup.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OneRewardPopup.class, intent).setup();
    }

    private static WebView webView(Activity popup) {
        // The content view holds a backdrop, the backdrop a box, and the box the WebView; the
        // casts depend on this layout.
        ViewGroup backdrop = (ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) ((ViewGroup) backdrop.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void openShowsTheWidgetPageOnceItsScriptCompletesAndCloseReportsToTheCallback() {
        PopupConfig config = config("", "portrait");
        OneRewardPopup.open(caller, config, events::add);
        ActivityController<OneRewardPopup> popup = started();
        WebView web = webView(popup.get());
        assertEquals(config.getWidgetUrl(), shadowOf(web).getLastLoadedUrl());
        // The page stays hidden until its script reports it has completed.
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Finishing the page makes the popup inject the script call that asks the page to report
        // completion.
        shadowOf(web).getWebViewClient().onPageFinished(web, config.getWidgetUrl());
        assertEquals("javascript:APP.setAsComplete();", shadowOf(web).getLastLoadedUrl());
        ((JSInterface) shadowOf(web).getJavascriptInterface("APP")).setAsComplete();
        // The visibility change runs on the main looper, so it is idled before checking.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, web.getVisibility());
        ((JSInterface) shadowOf(web).getJavascriptInterface("APP")).onDataFromPopup("{\"claimed\":100}");

        OneRewardPopup.close();
        assertTrue(popup.get().isFinishing());
        popup.pause().stop().destroy();
        // Data from the page is delivered first, and the close event arrives once the popup is
        // destroyed.
        assertEquals("[{\"claimed\":100}, OneRewardPopupEvent.close]", events.toString());
    }

    @Test
    public void unityOpensThroughItsCurrentActivityAndGetsEventsOrItsBroadcastWithoutCallback() throws Exception {
        UnityPlayer.currentActivity = null;
        try {
            OneRewardUnity.openPopup(5.27f, CDN, "app-key", "user-1", "session-1", "coins", "", "en", "landscape", "RewardManager", 0, 0, 1, "daily/index.html", "1700000000");
            // Reaching this line means openPopup did not throw without a Unity activity.
            fail("opened without a Unity activity");
        } catch (Exception expected) {
            // Besides throwing, nothing was started.
            assertNull(shadowOf(caller).getNextStartedActivity());
        }
        UnityPlayer.currentActivity = caller;
        OneRewardUnity.openPopup(5.27f, CDN, "app-key", "user-1", "session-1", "coins", "", "en", "landscape", "RewardManager", 0, 0, 1, "daily/index.html", "1700000000");
        ActivityController<OneRewardPopup> popup = started();
        OneRewardUnity.closePopup();
        popup.pause().stop().destroy();
        // Unity receives the event as a message to the named object's OnDataFromPopup method.
        assertEquals("UnitySendMessage RewardManager.OnDataFromPopup: OneRewardPopupEvent.close", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        // Opened without a callback, the events go out as a broadcast
        OneRewardPopup.open(caller, config("", "portrait"));
        popup = started();
        OneRewardPopup.close();
        popup.pause().stop().destroy();
        // With no callback, the close event arrives as a DATA_ACTION broadcast carrying the text
        // in its "data" extra.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(OneRewardPopup.DATA_ACTION, sent.getAction());
        assertEquals("OneRewardPopupEvent.close", sent.getStringExtra("data"));
    }

    @Test
    public void aPopupOpenedOverAnotherKeepsItsCallbackAndCanBeClosedAfterTheOldOneIsDestroyed() {
        List<String> first = new ArrayList<>();
        OneRewardPopup.open(caller, config("", "portrait"), first::add);
        ActivityController<OneRewardPopup> old = started();
        OneRewardPopup.open(caller, config("", "portrait"), events::add);
        ActivityController<OneRewardPopup> popup = started();
        // Destroying the older popup reports its close to its own callback only, and the newer
        // popup's callback gets nothing.
        old.pause().stop().destroy();
        assertEquals("[OneRewardPopupEvent.close]", first.toString());
        assertEquals("[]", events.toString());

        // close() still reaches the newer popup after the older one is gone.
        OneRewardPopup.close();
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void cdnLinksStayInThePopupMailtoAndOtherLinksGoOut() {
        PopupConfig config = config("", "portrait");
        OneRewardPopup.open(caller, config, events::add);
        ActivityController<OneRewardPopup> popup = started();
        WebView web = webView(popup.get());
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onPageStarted(web, config.getWidgetUrl(), null);
        // A link under the base returns true and loads inside the WebView, with no activity
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, CDN + "/daily/claim.html"));
        assertEquals(CDN + "/daily/claim.html", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(popup.get()).getNextStartedActivity());

        client.shouldOverrideUrlLoading(web, "mailto:support@example.com");
        // A mailto link is handed out as a SENDTO intent.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(popup.get()).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(web, "https://shop.example/offer");
        Intent out = shadowOf(popup.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://shop.example/offer", out.getDataString());
        // Links handed out do not change the page shown in the WebView.
        assertEquals(CDN + "/daily/claim.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void popupFillsPortraitAndIsAtMostSixteenByNineInLandscape() {
        // At mdpi one dp is one pixel, so the portrait box fills the full 400x900.
        RuntimeEnvironment.setQualifiers("w400dp-h900dp-port-mdpi");
        OneRewardPopup.open(caller, config("", "portrait"), events::add);
        ViewGroup.LayoutParams box = ((View) webView(started().get()).getParent()).getLayoutParams();
        assertEquals("400x900", box.width + "x" + box.height);

        RuntimeEnvironment.setQualifiers("w900dp-h400dp-land-mdpi");
        OneRewardPopup.open(caller, config("", "landscape"), events::add);
        box = ((View) webView(started().get()).getParent()).getLayoutParams();
        // In landscape the width is capped at 16/9 of the height: 400 * 16 / 9 = 711.1, giving
        // 711.
        assertEquals("711x400", box.width + "x" + box.height);
    }

    @Test
    public void savedStateCarriesTheWholeConfig() {
        PopupConfig config = new PopupConfig(5.27f, CDN, "app-key", "user-1", "session-1", "coins", "GDPR", "de", "landscape", 320, 480, 2, "gdpr.html", "1700000001");
        OneRewardPopup.open(caller, config, events::add);
        ActivityController<OneRewardPopup> popup = started();
        Bundle saved = new Bundle();
        // The saved state alone rebuilds an equal config, including fixed size, deeplink and
        // orientation.
        popup.saveInstanceState(saved);
        PopupConfig restored = new PopupConfig(saved);
        assertEquals(config.getWidgetUrl(), restored.getWidgetUrl());
        assertEquals("320x480 GDPR landscape", restored.getOverallFixedWidth() + "x" + restored.getOverallFixedHeight() + " " + restored.getDeeplink() + " " + restored.getPopupOrientation());
        // A GDPR popup, as its config says, cannot be closed with back
        assertTrue(popup.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back is consumed (true) yet the popup keeps running.
        assertFalse(popup.get().isFinishing());
    }

    @Test
    public void aPageThatNeverCompletesTimesOutAfterThirtySeconds() throws Exception {
        final CountDownLatch timedOut = new CountDownLatch(1);
        OneRewardPopup.open(caller, config("", "portrait"), data -> {
            events.add(data);
            timedOut.countDown();
        });
        ActivityController<OneRewardPopup> popup = started();
        // The popup's own timer runs in real time
        assertTrue(timedOut.await(40, TimeUnit.SECONDS));
        assertEquals("[OneRewardPopupEvent.timeout]", events.toString());
        // The timer thread finishes the popup right after reporting
        for (int i = 0; i < 100 && !popup.get().isFinishing(); i++) Thread.sleep(10);
        assertTrue(popup.get().isFinishing());
    }
}
