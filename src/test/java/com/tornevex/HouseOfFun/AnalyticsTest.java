/*
 * Calls the engine's analytics entry points and checks that each event reaches the real Firebase,
 * AppsFlyer and Facebook libraries. Firebase events are captured by a shadow that records each
 * logEvent and then runs the real method. AppsFlyer and Facebook are checked through their own
 * debug log lines. Each test launches the game first, and the app's startup work takes part in
 * what is checked, such as the UID sent after the engine's init.
 */
package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestMarkets.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tornevex.HouseOfFun.Requests.FacebookRequests;
import com.tornevex.HouseOfFun.host.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.*;

/** The engine's analytics calls reach Firebase, AppsFlyer and Facebook's own libraries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.FirebaseAnalyticsRecorder.class)
public class AnalyticsTest {
    /**
     * Static so the shadow can add to it. Synchronized so polling by await can read it while
     * events are added off the test thread.
     */
    static final List<Object[]> firebase = Collections.synchronizedList(new ArrayList<>());

    /** Notes each event handed to FirebaseAnalytics.logEvent, then lets the real method take it. */
    @Implements(FirebaseAnalytics.class)
    public static class FirebaseAnalyticsRecorder {
        /**
         * The real instance, so the recorded call can be passed on to the library's own code.
         */
        @RealObject FirebaseAnalytics real;

        @Implementation
        public void logEvent(String name, Bundle params) {
            firebase.add(new Object[] {name, params});
            // Running the real logEvent means Firebase still processes the event, so its startup
            // log can be checked later.
            Shadow.directlyOn(real, FirebaseAnalytics.class, "logEvent",
                    ClassParameter.from(String.class, name), ClassParameter.from(Bundle.class, params));
        }
    }

    @Before
    public void start() throws Exception {
        // The list is static, so events from earlier tests are dropped before launch.
        firebase.clear();
        launch();
    }

    /**
     * Waits up to 5000 for the first event, checks its name and returns its parameters.
     */
    private static Bundle firebaseEvent(String name) throws InterruptedException {
        assertTrue(await(() -> !firebase.isEmpty(), 5000));
        assertEquals(name, firebase.get(0)[0]);
        return (Bundle) firebase.get(0)[1];
    }

    /** JSON ints and longs go as longs, other numbers as doubles, booleans as 1/0, the rest as text; bad JSON logs nothing. */
    @Test
    public void firebaseEventReachesFirebaseAnalyticsTyped() throws Exception {
        HOFActivity.LogFirebaseEvent("purchase", "{\"i\":7,\"l\":12345678901,\"d\":0.99,\"t\":true,\"f\":false,\"s\":\"USD\",\"o\":{\"a\":1},\"n\":null}");
        Bundle b = firebaseEvent("purchase");
        // Ints and longs both arrive as longs, 0.99 as a double, true and false as 1 and 0. The
        // nested object arrives as its JSON text, and JSON null as the text "null".
        assertEquals(asList(7L, 12345678901L, 0.99, 1L, 0L, "USD", "{\"a\":1}", "null"),
                asList(b.get("i"), b.get("l"), b.get("d"), b.get("t"), b.get("f"), b.get("s"), b.get("o"), b.get("n")));
        firebase.clear();
        // Malformed JSON logs nothing, and null parameters log an empty bundle, so "bare" is the
        // only event recorded.
        HOFActivity.LogFirebaseEvent("broken", "{\"i\":");
        HOFActivity.LogFirebaseEvent("bare", null);
        assertTrue(firebaseEvent("bare").isEmpty());
        assertEquals(1, firebase.size());
        assertTrue(ShadowLog.getLogsForTag("FA").stream().noneMatch(item -> item.msg.startsWith("Data collection startup failed")));
    }

    private static String appsFlyerLog() {
        StringBuilder af = new StringBuilder();
        // AppsFlyer's log tags share the "AppsFlyer_" prefix; their messages are joined one per
        // line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.tag.startsWith("AppsFlyer_")) af.append(item.msg).append('\n');
        return af.toString();
    }

    @Test
    public void appsFlyerAndFacebookEventsReachTheirLibraries() throws Exception {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Utility.SetAppsFlyerDebugLog(true);
        // nativeGetUID will answer 123456.0, which AppsFlyer later shows as customer user id
        // 123456.
        Engine.answer("nativeGetUID", 123456.0);
        HOFActivity.InitAppsFlyerLib();
        Utility.SendAppsFlyerUid();
        Utility.ReportToAppsFlyer("hof_coins_1", "USD", 0.99f);
        Utility.ReportFTDToAppsFlyer("FTD", "123456");
        FacebookRequests.FBAppEventsLvlEvent(12);
        FacebookRequests.FBAppEventsPayEvent(0.99);
        FacebookRequests.FBAppEventsFirstDeposite();
        // The condition never holds, so this only lets 200 units of time pass for the calls to
        // settle.
        await(() -> false, 200);

        // The engine's init on the launch's first GL frame sends the UID; the engine's own call sends it again.
        String uid = "nativeSendAppsFlyerUID " + AppsFlyerLib.getInstance().getAppsFlyerUID(RuntimeEnvironment.getApplication());
        assertEquals(asList(uid, uid), Engine.calls("nativeSendAppsFlyerUID"));
        List<String> all = Engine.all();
        // The first UID call must come right after the first nativeInit in the full record of
        // engine calls.
        assertEquals(uid, all.get(all.indexOf(all.stream().filter(c -> c.startsWith("nativeInit ")).findFirst().get()) + 1));
        // AppsFlyer, given its dev key when the app starts, queues each event for its servers (out of reach here).
        assertTrue(await(() -> appsFlyerLog().contains("[Queue] new task added: INAPP-"), 10000));
        String af = appsFlyerLog();
        // Setting the customer id is the first AppsFlyer log line.
        assertTrue(af.startsWith("[Other] setCustomerUserId = 123456\n"));
        assertTrue(af.contains("sendTrackingWithEvent: In-App-Purchase\n") && af.contains("sendTrackingWithEvent: FTD\n"));
        // Neither of these messages may appear in the AppsFlyer log.
        assertFalse(af.contains("not initialized") || af.contains("without providing DevKey"));
        List<String> fb = new ArrayList<>();
        // One "Created app event" line per Facebook call, in the order made: level, purchase,
        // first deposit.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) if (item.msg.startsWith("Created app event")) fb.add(item.msg);
        assertEquals(3, fb.size());
        assertTrue(fb.get(0).contains("\"_eventName\":\"fb_mobile_level_achieved\"") && fb.get(0).contains("\"fb_level\":\"12\""));
        assertTrue(fb.get(1).contains("\"_eventName\":\"fb_mobile_purchase\"") && fb.get(1).contains("\"_valueToSum\":0.99")
                && fb.get(1).contains("\"fb_currency\":\"USD\""));
        assertTrue(fb.get(2).contains("\"_eventName\":\"FTD\""));
    }
}
