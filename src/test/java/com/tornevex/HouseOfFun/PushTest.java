/*
 * Covers push token handling for FCM and ADM and how an incoming push becomes a notification: its
 * title and text, its channel, rich layouts built from downloaded images, the list of pending ids
 * and the launcher badge. Tests start from freshProcess, feed messages through admMessage or the
 * legacy HOFADMMessageHandler service, and wait with await because handling runs off the test
 * thread. posted reads what the shadow NotificationManager received, pending() and badge() give
 * the waiting ids and the badge count, and token state is read from the preferences fcm() returns.
 */
package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import com.amazon.device.messaging.ADM;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push registration, and a push message becoming a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<HOFActivity> game;
    private final ShadowNotificationManager posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        freshProcess();
    }

    @After
    public void toBackground() {
        if (game != null) game.pause().stop();
    }

    /**
     * This preferences file holds the stored registration id and, under fcm_app_version_code, the
     * version code it was fetched under.
     */
    private static SharedPreferences fcm() {
        return app().getSharedPreferences(FCMRegistrator.PROPERTY_PREF_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void googleTokenRequestFailsOfflineAndIsRetried() throws Exception {
        game = AndroidHost.launch(AndroidHost.launcherIntent());
        // Without network the token fetch fails; the failure arrives asynchronously, so the test
        // waits for the retry log line before checking anything.
        await("retry scheduled", () -> logged("FCM", "Retry through "));
        assertTrue(logged("FCM", "Fetching FCM registration token failed"));
        // After the failed fetch nothing reaches nativeGetDeviceToken and the stored id stays
        // empty.
        assertEquals(0, Engine.count("nativeGetDeviceToken"));
        assertEquals("", fcm().getString(FCMRegistrator.PROPERTY_REG_ID, ""));
    }

    /** A kept token is used while the version code it was fetched under is current, and dropped after an update. */
    @Test
    public void tokenIsKeptPerVersionCode() throws Exception {
        // A token saved under version code 2119 is taken as current when the app runs with that
        // same code; commit writes synchronously, so the launch sees it.
        fcm().edit().putString(FCMRegistrator.PROPERTY_REG_ID, "token-2119").putInt("fcm_app_version_code", 2119).commit();
        game = AndroidHost.launch(AndroidHost.launcherIntent());
        assertTrue(logged("FCM", "Current Device's FCM token is: token-2119"));
        assertEquals("token-2119", fcm().getString(FCMRegistrator.PROPERTY_REG_ID, ""));

        game.pause().stop();
        freshProcess();
        // Clearing the log makes the next check see only what the second launch wrote.
        ShadowLog.clear();
        // Storing 2118, one below the running code, makes the second launch look like the first
        // start after an update.
        fcm().edit().putInt("fcm_app_version_code", 2118).commit();
        game = AndroidHost.launch(AndroidHost.launcherIntent());
        assertTrue(logged("FCM", "App version changed"));
        // The gone default tells a removed key from an emptied one: the id is expected to be
        // stored as an empty string, not removed.
        assertEquals("", fcm().getString(FCMRegistrator.PROPERTY_REG_ID, "gone"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void amazonRegistrationReachesTheEngine() throws Exception {
        // Flipping these manifest metadata flags on the package info before launch selects the ADM
        // path instead of Google Play.
        Bundle flags = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        flags.putBoolean("IS_GOOGLE_PLAY", false);
        flags.putBoolean("IS_AMAZONE", true);
        game = AndroidHost.launch(AndroidHost.launcherIntent());
        await("ADM registration id to the engine", () -> Engine.count("nativeGetDeviceToken") == 1);
        // The engine receives exactly the registration id ADM reports for this app.
        assertEquals("nativeGetDeviceToken " + new ADM(app()).getRegistrationId(), Engine.calls("nativeGetDeviceToken").get(0));
    }

    @Test
    public void admMessageBecomesANotificationCountedOnTheBadgeUntilDismissed() throws Exception {
        launcherWithBadges();
        new NotificationHelper(app(), null, null);
        admMessage(message("message", "Free coins inside!", "title", "House of Fun"));
        await("notification posted", () -> posted.size() == 1);

        StatusBarNotification shown = posted.getActiveNotifications()[0];
        Notification n = shown.getNotification();
        assertEquals("House of Fun", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free coins inside!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // pending() holds the JSON array of notification ids not yet dismissed, here only this
        // one.
        assertEquals("[" + shown.getId() + "]", pending());
        // The tap intent carries the same id under deleteNotificationID, with 0 if it were
        // missing, so the shown id and the removed one match.
        assertEquals(shown.getId(), shadowOf(n.contentIntent).getSavedIntent().getIntExtra("deleteNotificationID", 0));
        await("badge", () -> badge() == 1);

        // Sending the delete intent acts as the user dismissing the notification, after which both
        // the list and the badge drop back.
        n.deleteIntent.send();
        await("dismissed notification leaves the count", () -> "[]".equals(pending()));
        await("badge", () -> badge() == 0);
    }

    /** The legacy handler (Android before O starts it as a service) takes the same path; title and text fall back. */
    @Test
    public void legacyHandlerPostsWithTitleTextAndSoundRules() throws Exception {
        new NotificationHelper(app(), null, null);
        // Starting the handler as a service with an ADM receive intent takes the legacy route;
        // this message has only default and no title, so the app name is used as the title.
        Robolectric.buildService(HOFADMMessageHandler.class, new Intent(ADM_RECEIVE)
                .putExtras(message("default", "Daily gift waiting"))).create().startCommand(0, 1);
        await("notification posted", () -> posted.size() == 1);
        Notification n = posted.getAllNotifications().get(0);
        assertEquals(app().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Daily gift waiting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The sd value noSounds sends the notification to the silent channel; posted(2, ...) waits
        // for the second notification of the test.
        admMessage(message("message", "Quiet one", "title", "quiet", "sd", "noSounds"));
        assertEquals(NotificationHelper.SILENT_CHANNEL_ID, posted(2, "quiet").getChannelId());
    }

    /**
     * Rich only with an icon and a collapsed image: both fetched (with the expanded one) from the server, or the
     * bundled defaults when a fetch fails, which is kept as an error. Otherwise the plain notification.
     */
    @Test
    public void richOrPlainByTheImagesGiven() throws Exception {
        new NotificationHelper(app(), null, null);
        byte[] png = app().getAssets().open("android_rich_default/icon.png").readAllBytes();
        // A CopyOnWriteArrayList is used because the server thread adds paths while the test
        // thread reads them.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below; the handler returns the
        // bundled icon for any /img/ path, a 404 with no body (length -1) for anything else, and
        // records every path asked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            boolean found = path.startsWith("/img/");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Image descriptors are JSON objects with t and a URL u; this message passes t 2 under
            // cd and t 3 under ed.
            String small = "{\"t\":2,\"u\":\"" + base + "/img/small.png\"}";
            admMessage(message("message", "m", "title", "full", "i", base + "/img/icon.png", "cd", small,
                    "ed", "{\"t\":3,\"u\":\"" + base + "/img/big.png\"}"));
            Notification full = posted(1, "full");
            assertEquals(R.layout.notification_above_12, full.contentView.getLayoutId());
            assertEquals(R.layout.notification_big, full.bigContentView.getLayoutId());
            // The three images are fetched in the order icon, collapsed, expanded; later messages
            // add paths that are not checked.
            assertEquals(List.of("/img/icon.png", "/img/small.png", "/img/big.png"), asked);

            // The icon path returns 404 while the collapsed image loads, so bundled defaults fill
            // the gap and the layout is still the rich one.
            admMessage(message("message", "m", "title", "fallback", "i", base + "/gone.png", "cd", small));
            Notification fallback = posted(2, "fallback");
            assertEquals(R.layout.notification_above_12, fallback.contentView.getLayoutId());
            SharedPreferences errors = app().getSharedPreferences("usersettings", Context.MODE_PRIVATE);
            assertEquals(1, errors.getInt("gcm_count_error", 0));
            // The saved error lists each fetch's status in request order: 404 for the icon, then
            // 200 for the collapsed image.
            assertTrue(errors.getString("gcm_error_1", "").startsWith("[status_code404][status_code200]"));

            admMessage(message("message", "m", "title", "icon only", "i", base + "/img/icon.png"));
            // With no collapsed image descriptor there is no custom view, only the plain
            // notification.
            assertNull(posted(3, "icon only").contentView);
            // Unparseable collapsed JSON is handled like a missing one, giving the plain
            // notification with BigTextStyle.
            admMessage(message("message", "m", "title", "bad collapsed", "i", base + "/img/icon.png", "cd", "{oops"));
            Notification plain = posted(4, "bad collapsed");
            assertNull(plain.contentView);
            assertEquals(Notification.BigTextStyle.class.getName(), plain.extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            // stop(0) shuts the server down at once, also when an assertion above has failed.
            server.stop(0);
        }
    }

    /**
     * Waits until exactly count notifications exist in total, then returns the one with this
     * title, or fails with the title as message; because the count is exact, each call must pass
     * the running total.
     */
    private Notification posted(int count, String title) throws InterruptedException {
        await(title + " posted", () -> posted.size() == count);
        for (Notification n : posted.getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        throw new AssertionError(title);
    }

    /** The badge is the inbox count the engine gave plus the pushes waiting; the list is cleared when the game opens. */
    @Test
    public void badgeIsTheInboxCountPlusPendingPushes() throws Exception {
        launcherWithBadges();
        game = AndroidHost.launch(AndroidHost.launcherIntent());
        // With the game in front, the inbox count 4 from the engine is the badge at once.
        FCMNotificationHelper.updateBadge(4);
        assertEquals(4, badge());
        game.pause().stop();

        Bundle[] burst = new Bundle[10];
        for (int i = 0; i < burst.length; i++) burst[i] = message("message", "push " + i);
        admMessage(burst);   // delivered together, handled one at a time
        await("ten pushes", () -> posted.size() == 10);
        // Ten ids are listed and, split on commas, give ten distinct pieces (the brackets on the
        // ends keep them distinct), so each message of the burst got its own id.
        assertEquals(10, new JSONArray(pending()).length());
        assertEquals(10, new HashSet<>(Arrays.asList(pending().split(","))).size());
        // 14 is the inbox count 4 plus the 10 pending pushes.
        assertEquals(14, badge());

        game.start().resume();
        // Idling runs the work the resume posted to the main looper, which empties the list.
        ShadowLooper.idleMainLooper();
        assertEquals("[]", pending());
        admMessage(message("message", "while playing"));
        await("posted in front", () -> posted.size() == 11);
        // A push received while the game is in front is posted but not listed, and the badge stays
        // at 14 through both the clearing and this push.
        assertEquals("[]", pending());
        assertEquals(14, badge());
    }
}
