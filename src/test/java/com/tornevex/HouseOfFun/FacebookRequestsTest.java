package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginClient;
import com.tornevex.HouseOfFun.Requests.FacebookRequests;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.AndroidKeyStoreProvider;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * J16: the engine's Facebook calls through the real Facebook SDK. Facebook's servers are out of reach here, so Graph
 * requests end in the SDK's error branch; a session is a token set as the SDK's current one and/or cached in
 * SecureStorage.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookRequestsTest {
    private static final String SHARE = "{\"caption\":\"Free spins!\",\"link\":\"https://hof.example/coupon\"}";
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        AndroidKeyStoreProvider.install();
        FacebookRequests.sharedFacebookHoF = null; // a fresh process
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted at install
        AccessToken.setCurrentAccessToken(null);
        Engine.answer("nativeGetServiceTimeoutMilliseconds", 5000);
        Engine.answer("nativeGetFBPermissions", "public_profile|email|user_friends|publish_actions");
        FacebookRequests.InitThread("123456789", "House of Fun");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void quiet() {
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.REQUESTS);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    private static AccessToken token(String value, long validForMs, String... permissions) {
        return new AccessToken(value, "123456789", "42", Arrays.asList(permissions), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + validForMs), null, null);
    }

    /** The engine's replies to that id so far ("nativeGetResponse[Unicode] text id"), waiting (bounded) for the first. */
    private static List<String> replies(int id) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; out.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            for (String c : Engine.all()) {
                if (c.startsWith("nativeGetResponse") && c.endsWith(" " + id)) out.add(c.substring(c.indexOf(' ') + 1, c.length() - (" " + id).length()));
            }
            if (out.isEmpty()) Thread.sleep(20);
        }
        return out;
    }

    private static void join(String threadName) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) t.join(10000);
        }
    }

    private Intent nextStarted() {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    @Test
    public void engineLoginOpensFacebookLoginAndAnswersCancelOnceWhenTheUserBacksOut() throws Exception {
        FacebookRequests.SendRequestFB("login", 7, 1);
        ShadowLooper.idleMainLooper();

        Intent login = nextStarted();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertEquals("123456789", request.getApplicationId());
        assertTrue(request.getPermissions().containsAll(Arrays.asList("public_profile", "email", "user_friends")));
        assertFalse(request.getPermissions().contains("publish_actions"));

        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("cancel"), replies(7));
    }

    @Test
    public void everyRequestTypeWithoutASessionAnswersItsOwnIdOnce() throws Exception {
        int[] types = {3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 15, 16};
        String[] requests = {"me", "me/friends", "1,2/3,4", "", "CREDIT/123", "CREDIT/123/456", "11,22", "42", SHARE, SHARE, SHARE, SHARE};
        String[] expected = {"accessToken invalid", "accessToken invalid", "session_invalid", "accessToken invalid", "session_invalid",
                "session_invalid", "accessToken invalid", "accessToken invalid", "accessToken invalid", "accessToken invalid",
                "accessToken invalid", "accessToken invalid"};
        for (int i = 0; i < types.length; i++) {
            FacebookRequests.SendRequestFB(requests[i], 100 + types[i], types[i]);
            assertEquals("type " + types[i], Arrays.asList(expected[i]), replies(100 + types[i]));
        }
        // a deep link closing the invite later has nothing left to answer
        FacebookRequests.closeInvite();
        assertEquals(1, replies(105).size());
        assertEquals(1, replies(107).size());

        SecureStorage.SaveStringParam("facebook-session-token", "EAABold");
        FacebookRequests.SendRequestFB("", 102, 2);
        assertEquals(Arrays.asList(""), replies(102));
        assertFalse(SecureStorage.IsKeyExist("facebook-session-token"));
    }

    @Test
    public void loginAnswersAtOnceFromALiveTokenOrACachedSessionAndLogoutClearsIt() throws Exception {
        AccessToken live = token("EAABlive", 3600000, "public_profile", "user_friends");
        AccessToken.setCurrentAccessToken(live);
        FacebookRequests.SendRequestFB("login", 11, 1);
        assertEquals(Arrays.asList("EAABlive"), replies(11));
        assertNull(nextStarted());
        assertEquals("EAABlive", SecureStorage.GetStringParam("facebook-session-token", ""));
        assertEquals(live.getExpires().getTime(), SecureStorage.GetLongParam("facebook-session-expires", 0));
        assertTrue(FacebookRequests.CheckFacebookHasPermission("friends", false));
        assertFalse(FacebookRequests.CheckFacebookHasPermission("email", false));

        // an expired SDK token, with a live session an older version cached in "facebook-session"
        FacebookRequests.clearSession();
        AccessToken.setCurrentAccessToken(token("EAABexpired", -1000, "public_profile"));
        activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit()
                .putString("access_token", "EAABcached").putLong("expires", System.currentTimeMillis() + 3600000).commit();
        FacebookRequests.SendRequestFB("login", 12, 1);
        assertEquals(Arrays.asList("EAABexpired"), replies(12));
        assertNull(nextStarted());
        assertEquals("EAABcached", SecureStorage.GetStringParam("facebook-session-token", ""));
        assertFalse(activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).contains("access_token"));

        // the cached session has expired too, or the user asked: the login UI
        SecureStorage.SaveLongParam("facebook-session-expires", 1000);
        FacebookRequests.SendRequestFB("login", 13, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(FacebookActivity.class.getName(), nextStarted().getComponent().getClassName());
        AccessToken.setCurrentAccessToken(live);
        FacebookRequests.SendRequestFB("login/isuseraction=1", 14, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(FacebookActivity.class.getName(), nextStarted().getComponent().getClassName());

        FacebookRequests.SendRequestFB("", 15, 2);
        assertEquals(Arrays.asList(""), replies(15));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(SecureStorage.IsKeyExist("facebook-session-token"));
        assertFalse(SecureStorage.IsKeyExist("facebook-session-expires"));
    }

    @Test
    public void graphRequestsAnswerTheSdkErrorOnceWhenFacebookIsOutOfReach() throws Exception {
        AccessToken.setCurrentAccessToken(token("EAABlive", 3600000, "public_profile"));
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);

        String sdkError = "{HttpStatus: -1, errorCode: -1";
        FacebookRequests.SendRequestFB("me", 20, 3);
        FacebookRequests.SendRequestFB("me/apprequests", 21, 6);
        FacebookRequests.SendRequestFB("42", 22, 12);
        FacebookRequests.SendRequestFB("me/friends?fields=id%2Cname&limit=50", 23, 4);
        for (int id = 20; id <= 22; id++) {
            List<String> r = replies(id);
            assertEquals(1, r.size());
            assertTrue(r.get(0), r.get(0).startsWith(sdkError));
        }
        List<String> friends = replies(23);
        assertEquals(1, friends.size());
        assertTrue(friends.get(0).startsWith("error || message: " + sdkError));
        // the friend-list parameters reach the Graph request URL-decoded (the SDK encodes them once)
        boolean decoded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("me/friends") && item.msg.contains("fields=id%2Cname") && item.msg.contains("limit=50")) decoded = true;
            assertFalse(item.msg, item.msg.contains("%252C"));
        }
        assertTrue(decoded);

        FacebookRequests.SendRequestFB("11,22", 24, 9);
        String removed = replies(24).get(0);
        assertEquals(2, removed.split("\\{request=", -1).length - 1);
        assertTrue(removed.contains("graphPath: 11") && removed.contains("graphPath: 22") && removed.endsWith("};"));
        FacebookRequests.SendRequestFB("", 25, 9);
        assertEquals(Arrays.asList("WrongRequest"), replies(25));

        FacebookRequests.SendRequestFB("{\"name\":\"n\",\"description\":\"d\",\"picture\":\"p\",\"link\":\"l\",\"caption\":\"c\"}", 26, 14);
        assertEquals(Arrays.asList("yes"), replies(26));
        FacebookRequests.SendRequestFB("{\"name\":\"n\"}", 27, 14);
        assertTrue(replies(27).get(0).startsWith("JSONException! "));
        FacebookRequests.SendRequestFB("{\"message\":\"hi\"}", 28, 15);
        assertTrue(replies(28).get(0).startsWith("error || message: " + sdkError));

        // a failed /me/permissions read reports nothing
        FacebookRequests.CheckDeclinedPermission();
        join("CheckDeclinedPermission");
        assertEquals(0, Engine.count("nativeDeclinedPermissionReceived"));
    }

    @Test
    public void dialogsOpenOnTheUiThreadAndAnswerOnce() throws Exception {
        AccessToken.setCurrentAccessToken(token("EAABlive", 3600000, "public_profile"));

        FacebookRequests.SendRequestFB(SHARE, 30, 16);
        join("SendRequest");
        assertNull(nextStarted()); // nothing is shown off the UI thread
        ShadowLooper.idleMainLooper();
        Intent feed = nextStarted();
        Bundle args = feed.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("feed", args.getString("action"));
        assertEquals("https://hof.example/coupon", args.getBundle("params").getString("link"));
        // the user closes Facebook's share dialog
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, feed).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).receiveResult(feed, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertEquals(Arrays.asList("yes"), replies(30));

        FacebookRequests.SendRequestFB("GiftRequest/123/456", 31, 8);
        ShadowLooper.idleMainLooper();
        Bundle game = nextStarted().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("askfor", game.getString("action_type"));
        assertEquals("123", game.getString("to"));
        assertEquals("456", game.getString("object_id"));
        assertEquals("Hi, can you please send me a gift?", game.getString("message"));

        FacebookRequests.SendRequestFB("1,2/3,4", 32, 5);
        ShadowLooper.idleMainLooper();
        WebDialog invite = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(invite.isShowing());
        assertTrue((invite.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        FacebookRequests.closeInvite();
        FacebookRequests.closeInvite();
        assertEquals(Arrays.asList("User canceled request."), replies(32));
    }

    @Test
    public void getPermissionReportsTheResultAndRetriesAFailedLoginFourTimes() throws Exception {
        AccessToken.setCurrentAccessToken(token("EAABlive", 3600000, "public_profile"));
        FacebookRequests.GetPermission("user_birthday");
        ShadowLooper.idleMainLooper();
        Intent ask = nextStarted();
        LoginClient.Request request = ask.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertTrue(request.getPermissions().contains("user_birthday"));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        for (long end = System.currentTimeMillis() + 5000; Engine.count("nativeApprovePermissionResult") == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(Arrays.asList("nativeApprovePermissionResult false user_birthday"), Engine.calls("nativeApprovePermissionResult"));

        // a pending login, then a permission whose login keeps failing (the login activity returns no result)
        FacebookRequests.SendRequestFB("login/isuseraction=1", 40, 1);
        FacebookRequests.GetPermission("user_friends");
        ShadowLooper.idleMainLooper();
        nextStarted();
        int attempts = 0;
        for (Intent login; (login = nextStarted()) != null; ) {
            attempts++;
            shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(4, attempts);
        assertEquals(Arrays.asList("error"), replies(40));
    }

    @Test
    public void appEventsReachTheSdkLogger() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookRequests.FBAppEventsLvlEvent(7);
        FacebookRequests.FBAppEventsPayEvent(0.99);
        FacebookRequests.FBAppEventsFirstDeposite();
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("Created app event")) events.append(item.msg).append('\n');
        }
        String logged = events.toString();
        assertTrue(logged, logged.contains("\"_eventName\":\"fb_mobile_level_achieved\"") && logged.contains("\"fb_level\":\"7\""));
        assertTrue(logged, logged.contains("\"_eventName\":\"fb_mobile_purchase\"") && logged.contains("\"fb_currency\":\"USD\"")
                && logged.contains("\"_valueToSum\":0.99"));
        assertTrue(logged, logged.contains("\"_eventName\":\"FTD\""));
    }
}
