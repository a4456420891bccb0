/*
 * Robolectric tests of FacebookRequests, the bridge between the engine's Facebook requests and the
 * Facebook SDK. Engine.answer stubs the values the engine would return, and every engine call is
 * recorded. A reply counts as an engine call starting with nativeGetResponse and ending with the
 * request id. AndroidHost.frame advances one frame, which lets posted work run, such as opening a
 * login activity or dialog. Before each test the static shared FacebookRequests is cleared, the
 * activity launched, the SDK token removed, and the engine's timeout and permission list stubbed.
 * FacebookRequests is then initialised with app id 123456789 before one frame runs. After each
 * test the SDK's global debug and logging switches are turned off again.
 */
package com.tornevex.HouseOfFun;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginClient;
import com.tornevex.HouseOfFun.Requests.FacebookRequests;
import com.tornevex.HouseOfFun.host.AndroidHost;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The engine's Facebook calls through the real Facebook SDK. Facebook's servers are out of reach here, so Graph
 * requests end in the SDK's error branch; a session is a token the SDK holds and/or one cached in SecureStorage.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookRequestsTest {
    /**
     * A share payload used for request types 13 to 16 and for the share-dialog test; the link is
     * later read back from the dialog's parameters.
     */
    private static final String SHARE = "{\"caption\":\"Free spins!\",\"link\":\"https://hof.example/coupon\"}";
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        FacebookRequests.sharedFacebookHoF = null; // a fresh process
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();

        AccessToken.setCurrentAccessToken(null);
        // The engine's service timeout of 5000 ms and its permission list, given as one
        // "|"-separated string.
        Engine.answer("nativeGetServiceTimeoutMilliseconds", 5000);
        Engine.answer("nativeGetFBPermissions", "public_profile|email|user_friends|publish_actions");
        // The app id passed here must match the one used in the token helper and checked in the
        // login request.
        FacebookRequests.InitThread("123456789", "House of Fun");
        AndroidHost.frame();
    }

    @After
    public void quiet() {
        // The SDK keeps its token and logging switches in static state, so they are reset here to
        // keep them from leaking into the next test.
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.REQUESTS);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    private static void token(String value, long validForMs, String... permissions) {
        // The token uses the same app id as InitThread and user "42". Its expiry is measured from
        // System.currentTimeMillis, so a negative validForMs gives a token that has already
        // expired.
        AccessToken.setCurrentAccessToken(new AccessToken(value, "123456789", "42", asList(permissions), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + validForMs), null, null));
    }

    /** The engine's replies to that id ("nativeGetResponse[Unicode] text id"), waiting (bounded) for the first. */
    private static List<String> replies(int id) throws InterruptedException {
        // The wait ends at the first matching reply, or after 10 seconds. Every match is then
        // collected, so a duplicate reply shows up as an extra list entry.
        TestMarkets.await(() -> Engine.all().stream().anyMatch(c -> c.startsWith("nativeGetResponse") && c.endsWith(" " + id)), 10000);
        List<String> out = new ArrayList<>();
        for (String c : Engine.all()) {
            // The text lies between the first and last space: "nativeGetResponse cancel 7" gives
            // "cancel", and two spaces before the id give an empty string.
            if (c.startsWith("nativeGetResponse") && c.endsWith(" " + id)) out.add(c.substring(c.indexOf(' ') + 1, c.lastIndexOf(' ')));
        }
        return out;
    }

    private Intent nextStarted() {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Null means no activity was started, which lets the assertions check that no login screen
        // or dialog opened.
        return next == null ? null : next.intent;
    }

    private static String logs() {
        // All log messages are joined by newlines, so the SDK's debug output can be searched as
        // one string.
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) all.append(item.msg).append('\n');
        return all.toString();
    }

    private static LoginClient.Request loginRequest(Intent login) {
        // The SDK's login request is stored as a parcelable inside a bundle extra of the intent
        // that starts FacebookActivity.
        return login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    }

    @Test
    public void engineLoginOpensFacebookLoginAndAnswersCancelOnceWhenTheUserBacksOut() throws Exception {
        // Request type 1 is login.
        FacebookRequests.SendRequestFB("login", 7, 1);
        AndroidHost.frame();

        Intent login = nextStarted();
        LoginClient.Request request = loginRequest(login);
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("123456789", request.getApplicationId());
        assertTrue(request.getPermissions().containsAll(asList("public_profile", "email", "user_friends")));
        // The read permissions from the engine's list are requested, but publish_actions is not
        // part of the login request.
        assertFalse(request.getPermissions().contains("publish_actions"));

        // Backing out of the login activity returns RESULT_CANCELED with no data, which must
        // produce exactly one "cancel" reply.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(asList("cancel"), replies(7));
    }

    @Test
    public void everyRequestTypeWithoutASessionAnswersItsOwnIdOnce() throws Exception {
        // Each type is sent with its own id, 100 plus the type, so a reply sent to the wrong id or
        // a missing reply shows up. Type 5, for example, uses id 105.
        int[] types = {3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 15, 16};
        String[] requests = {"me", "me/friends", "1,2/3,4", "", "CREDIT/123", "CREDIT/123/456", "11,22", "42", SHARE, SHARE, SHARE, SHARE};
        for (int i = 0; i < types.length; i++) {
            FacebookRequests.SendRequestFB(requests[i], 100 + types[i], types[i]);
            // Types 5, 7 and 8 answer "session_invalid"; every other type answers "accessToken
            // invalid".
            String expected = types[i] == 5 || types[i] == 7 || types[i] == 8 ? "session_invalid" : "accessToken invalid";
            assertEquals("type " + types[i], asList(expected), replies(100 + types[i]));
        }
        FacebookRequests.closeInvite(); // a deep link closing the invite later finds nothing left to answer
        // The invite (105) and request 107 still have exactly one reply each.
        assertEquals(1, replies(105).size());
        assertEquals(1, replies(107).size());
    }

    @Test
    public void loginAnswersAtOnceFromALiveTokenOrACachedSessionAndLogoutClearsIt() throws Exception {
        // With a live token the login answers with the token at once and opens no activity, and
        // the token and its expiry are stored in SecureStorage.
        token("EAABlive", 3600000, "public_profile", "user_friends");
        FacebookRequests.SendRequestFB("login", 11, 1);
        assertEquals(asList("EAABlive"), replies(11));
        assertNull(nextStarted());
        assertEquals("EAABlive", SecureStorage.GetStringParam("facebook-session-token", ""));
        assertEquals(AccessToken.getCurrentAccessToken().getExpires().getTime(), SecureStorage.GetLongParam("facebook-session-expires", 0));
        // The token holds user_friends but not email, so "friends" passes the check and "email"
        // fails it.
        assertTrue(FacebookRequests.CheckFacebookHasPermission("friends", false));
        assertFalse(FacebookRequests.CheckFacebookHasPermission("email", false));

        // an expired SDK token, with a live session an older version cached in "facebook-session"
        FacebookRequests.clearSession();
        // The reply is the SDK's expired token string, while the live cached session is moved into
        // SecureStorage and removed from the old "facebook-session" preferences.
        token("EAABexpired", -1000, "public_profile");
        activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit()
                .putString("access_token", "EAABcached").putLong("expires", System.currentTimeMillis() + 3600000).commit();
        FacebookRequests.SendRequestFB("login", 12, 1);
        assertEquals(asList("EAABexpired"), replies(12));
        assertNull(nextStarted());
        assertEquals("EAABcached", SecureStorage.GetStringParam("facebook-session-token", ""));
        assertFalse(activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).contains("access_token"));

        // the cached session has expired too: the login UI. The app reads Robolectric's clock, which starts at 100 ms
        // after the epoch and moves a frame per AndroidHost.frame(), so only an expiry before that is past for it.
        SecureStorage.SaveLongParam("facebook-session-expires", 1);
        // With the stored expiry at 1 ms the session counts as expired, so the login activity
        // opens after a frame.
        FacebookRequests.SendRequestFB("login", 13, 1);
        AndroidHost.frame();
        assertEquals(FacebookActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Type 2 logs out: it answers with an empty string, drops the SDK token and removes both
        // SecureStorage keys.
        FacebookRequests.SendRequestFB("", 15, 2);
        assertEquals(asList(""), replies(15));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(SecureStorage.IsKeyExist("facebook-session-token") || SecureStorage.IsKeyExist("facebook-session-expires"));
    }

    @Test
    public void graphRequestsAnswerTheSdkErrorOnceWhenFacebookIsOutOfReach() throws Exception {
        token("EAABlive", 3600000, "public_profile");
        // Debug mode and request logging make the SDK write the Graph request paths to the log,
        // which the URL check below reads.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);

        // Each Graph request fails offline, and the reply starts with this part of the SDK's error
        // text.
        String sdkError = "{HttpStatus: -1, errorCode: -1";
        FacebookRequests.SendRequestFB("me", 20, 3);
        FacebookRequests.SendRequestFB("me/apprequests", 21, 6);
        FacebookRequests.SendRequestFB("42", 22, 12);
        FacebookRequests.SendRequestFB("me/friends?fields=id%2Cname&limit=50", 23, 4);
        for (int id = 20; id <= 23; id++) {
            List<String> r = replies(id);
            assertEquals(1, r.size());
            // Only the friend-list request (type 4, id 23) puts "error || message: " before the
            // SDK error.
            assertTrue(r.get(0), r.get(0).startsWith(id == 23 ? "error || message: " + sdkError : sdkError));
        }
        // the friend-list parameters reach the Graph request URL-decoded (the SDK encodes them once)
        assertTrue(logs().matches("(?s).*me/friends\\?.*fields=id%2Cname.*") && !logs().contains("%252C"));

        FacebookRequests.SendRequestFB("11,22", 24, 9);
        String removed = replies(24).get(0);
        // Type 9 sends one request per id. Splitting with limit -1 keeps a trailing empty part, so
        // the number of parts minus one counts the "{request=" entries: 2.
        assertEquals(2, removed.split("\\{request=", -1).length - 1);
        assertTrue(removed.contains("graphPath: 11") && removed.contains("graphPath: 22") && removed.endsWith("};"));
        FacebookRequests.SendRequestFB("", 25, 9);
        assertEquals(asList("WrongRequest"), replies(25));
        // the third-party id request fails with no timeout: an empty id, not silence (no Google advertising service here)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Engine.answer("nativeGetFacebookAppId", "123456789");
        FacebookRequests.SendRequestFB("", 27, 10);
        assertEquals(asList(""), replies(27));

        FacebookRequests.SendRequestFB("{\"name\":\"n\",\"description\":\"d\",\"picture\":\"p\",\"link\":\"l\",\"caption\":\"c\"}", 26, 14);
        // Type 14 answers "yes", while the type 15 message post answers with the SDK error.
        assertEquals(asList("yes"), replies(26));
        FacebookRequests.SendRequestFB("{\"message\":\"hi\"}", 28, 15);
        assertTrue(replies(28).get(0).startsWith("error || message: " + sdkError));
    }

    @Test
    public void dialogsOpenOnTheUiThreadAndAnswerOnce() throws Exception {
        token("EAABlive", 3600000, "public_profile");
        FacebookRequests.SendRequestFB(SHARE, 30, 16);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joining the "SendRequest" thread for up to 10 seconds makes sure its work is
            // finished before checking that nothing was started off the UI thread.
            if (t.getName().equals("SendRequest")) t.join(10000);
        }
        assertNull(nextStarted()); // nothing is shown off the UI thread
        AndroidHost.frame();
        Intent feed = nextStarted();
        // The link from SHARE reaches the share dialog's parameters unchanged.
        assertEquals("https://hof.example/coupon", feed.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
        // the user closes Facebook's share dialog
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, feed).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        AndroidHost.frame();
        shadowOf(activity).receiveResult(feed, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertEquals(asList("yes"), replies(30));

        // Type 8 becomes a game request with action "askfor", recipient 123, object 456 and a
        // fixed message.
        FacebookRequests.SendRequestFB("GiftRequest/123/456", 31, 8);
        AndroidHost.frame();
        Bundle game = nextStarted().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("askfor 123 456 Hi, can you please send me a gift?", game.getString("action_type") + " " + game.getString("to")
                + " " + game.getString("object_id") + " " + game.getString("message"));

        FacebookRequests.SendRequestFB("1,2/3,4", 32, 5);
        AndroidHost.frame();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
        // Closing the invite twice still produces only one reply, with a full stop. A user
        // cancelling the dialog in the next case replies without one.
        FacebookRequests.closeInvite();
        FacebookRequests.closeInvite();
        assertEquals(asList("User canceled request."), replies(32));
        FacebookRequests.SendRequestFB("1,2/3,4", 33, 5);
        AndroidHost.frame();
        ShadowDialog.getLatestDialog().cancel();   // the user closes the invite
        assertEquals(asList("User canceled request"), replies(33));
    }

    @Test
    public void getPermissionReportsTheResultAndRetriesAFailedLoginFourTimes() throws Exception {
        token("EAABlive", 3600000, "public_profile");
        // Asking for a permission while a token is live opens a login that includes it; cancelling
        // it reports false for that permission to the engine.
        FacebookRequests.GetPermission("user_birthday");
        AndroidHost.frame();
        Intent ask = nextStarted();
        assertTrue(loginRequest(ask).getPermissions().contains("user_birthday"));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        TestMarkets.await(() -> Engine.count("nativeApprovePermissionResult") > 0, 5000);
        assertEquals(asList("nativeApprovePermissionResult false user_birthday"), Engine.calls("nativeApprovePermissionResult"));

        // a pending login, then a permission whose login keeps failing (the login activity returns no result)
        FacebookRequests.SendRequestFB("login/isuseraction=1", 40, 1);
        FacebookRequests.GetPermission("user_friends");
        AndroidHost.frame();
        // The first started intent is taken off the queue and left unanswered.
        nextStarted();
        int attempts = 0;
        // Each RESULT_OK with no data counts as a failed login, and each failure started a retry;
        // the loop counts the logins until none is left.
        for (Intent login; (login = nextStarted()) != null; attempts++) {
            shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
            AndroidHost.frame();
        }
        assertEquals(4, attempts);
        // After four failed attempts the pending login with id 40 is answered "error".
        assertEquals(asList("error"), replies(40));
    }

    @Test
    public void appEventsReachTheSdkLogger() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // These calls log a level event for level 7, a purchase of 0.99 USD and a first-deposit
        // event named "FTD"; the loop below looks for their JSON pieces in the SDK log.
        FacebookRequests.FBAppEventsLvlEvent(7);
        FacebookRequests.FBAppEventsPayEvent(0.99);
        FacebookRequests.FBAppEventsFirstDeposite();
        String logged = logs();
        for (String part : new String[] {"fb_mobile_level_achieved", "\"fb_level\":\"7\"", "fb_mobile_purchase", "\"fb_currency\":\"USD\"",
                "\"_valueToSum\":0.99", "\"_eventName\":\"FTD\""}) {
            assertTrue(part, logged.contains(part));
        }
    }
}
