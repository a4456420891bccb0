/*
 * Drives the static calls the engine uses for notification settings: the enabled state, the app's
 * settings screen, the POST_NOTIFICATIONS permission and the push on and off switch. Each test
 * starts from freshProcess and a launched activity, and @After moves the activity to the
 * background unless the test has already stopped it and cleared game. Posted notifications are
 * read back through the shadow NotificationManager held in posted.
 */
package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.tornevex.HouseOfFun.host.AndroidHost;

import java.util.concurrent.ExecutorService;

/** The engine's notification settings calls. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    /**
     * Every notification the test expects is read back from this shadow, so the switched-off test
     * can count what was really posted.
     */
    private final ShadowNotificationManager posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    private ActivityController<HOFActivity> game;

    @Before
    public void launch() throws Exception {
        freshProcess();
        game = AndroidHost.launch(AndroidHost.launcherIntent());
    }

    @After
    public void toBackground() {
        // game is null when a test has stopped the activity itself, which keeps it from being
        // stopped twice.
        if (game != null) game.pause().stop();
    }

    @Test
    public void engineAsksForAndOpensTheNotificationSettings() {
        posted.setNotificationsEnabled(false);
        // The result follows the manager's flag each time it is asked, since the flag flips
        // between the two calls.
        assertFalse(FCMNotificationHelper.AreNotificationsEnabled());
        posted.setNotificationsEnabled(true);
        assertTrue(FCMNotificationHelper.AreNotificationsEnabled());

        FCMNotificationHelper.OpenNotificationSettings();
        // The settings screen is started from the application context, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK, checked below, and its data is a package: URI naming this app.
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** 0 granted, 1 not yet asked or refused for good, 2 when a rationale should be shown; the request asks for it. */
    @Test
    public void permissionStatusAndRequest() {
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(1, HOFActivity.CheckNotificationsPermissionStatus());
        // Still denied, but with the rationale flag set the status moves from 1 to 2.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals(2, HOFActivity.CheckNotificationsPermissionStatus());

        HOFActivity.RequestPushNotifications();
        // The request is checked only after the main looper is idled, so it may be posted there
        // rather than made at once.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(game.get()).getLastRequestedPermission().requestedPermissions);

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once granted the status is 0, even though the rationale flag is still set.
        assertEquals(0, HOFActivity.CheckNotificationsPermissionStatus());
    }

    @Test
    public void switchedOffPushesPostNothing() throws Exception {
        assertTrue(HOFActivity.GetParseStatus());
        HOFActivity.SetNotificationStatus(false);
        // The switch takes effect asynchronously, so the test polls until GetParseStatus turns
        // false.
        await("switched off", () -> !HOFActivity.GetParseStatus());
        // The pushes below arrive with the game in the background; game is nulled so @After does
        // not stop it again.
        game.pause().stop();
        game = null;

        admMessage(message("message", "off", "title", "off"));
        // Waiting until the worker has handled the off message keeps it from being processed after
        // the switch flips back on, which would post a second notification titled off.
        admWorkerIdle();
        HOFActivity.SetNotificationStatus(true);
        await("switched on", HOFActivity::GetParseStatus);
        admMessage(message("message", "on", "title", "on"));
        // Only the on message may post, so exactly one notification appears and its title is on.
        await("posted once on", () -> posted.size() == 1);
        assertEquals("on", posted.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Returns once the ADM receiver's worker has handled every message sent so far. */
    private static void admWorkerIdle() throws Exception {
        ((ExecutorService) ReflectionHelpers.getStaticField(ADMMessageReceiver.class, "WORKER")).submit(() -> {}).get();
    }
}
