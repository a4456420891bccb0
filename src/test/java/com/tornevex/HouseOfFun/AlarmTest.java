/*
 * Checks the hourly-bonus local notification end to end: the engine's schedule call sets an exact
 * wake-up alarm, and firing that alarm posts a notification only while the game is in the
 * background. A second test fires the same alarm at chosen local hours, shifting the default time
 * zone so the real clock reads hh:30. It then checks from the log whether sound was dropped. The
 * time zone is restored afterwards because it is process-wide.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import com.tornevex.HouseOfFun.host.AndroidHost;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The hourly-bonus local notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Fields are built per test instance from the Robolectric application, so each test sees fresh
     * shadow state.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Sends the alarm's pending intent and idles the main looper so its receiver runs. It then
     * returns notification id 1, or null if nothing was posted.
     */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void engineSetsTheAlarmAndItPostsTheBonusOnlyInTheBackground() throws Exception {
        ActivityController<HOFActivity> game = AndroidHost.launch(AndroidHost.launcherIntent());
        long before = ShadowSystem.currentTimeMillis();
        // The delay is in seconds: 3600 must become a trigger time 3,600,000 ms after the clock
        // reading taken around the call.
        Alarm.StartNotificationHOF("Your hourly bonus is ready", "", 3600, false);
        long after = ShadowSystem.currentTimeMillis();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 3600 * 1000L && alarm.getTriggerAtMs() <= after + 3600 * 1000L);

        // The activity is still resumed here, so firing the alarm must post nothing.
        assertNull("nothing while the game is in front", fire(alarm));

        // Pausing and stopping puts the game in the background, which lets the same alarm post.
        game.pause().stop();
        Notification bonus = fire(alarm);
        assertNotNull(bonus);
        // With an empty second argument the title falls back to the app name, and the first
        // argument becomes the text.
        assertEquals(app.getString(R.string.app_name), bonus.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your hourly bonus is ready", bonus.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("hof_local_push", bonus.getChannelId());
        assertNotNull(notifications.getNotificationChannel("hof_local_push"));

        // Stopping cancels the scheduled alarm, so none is left pending.
        Alarm.StopHourlyBonusNotificationHOF();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Muted, the sound is dropped from 23:00 to 05:59 local time only; a given title is kept. From API 26 the
     * channel's sound plays whatever the notification says, so the choice is seen in the log.
     */
    @Test
    public void muteSilencesOnlyTheNightHours() throws Exception {
        ActivityController<HOFActivity> game = AndroidHost.launch(AndroidHost.launcherIntent());
        // Mute is on, and the non-empty second argument is later expected as the title.
        Alarm.StartNotificationHOF("Bonus", "Spin now", 60, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        game.pause().stop();
        TimeZone saved = TimeZone.getDefault();
        try {
            // Hours 5 and 23 sit inside the muted window and 6 and 22 just outside it, so each
            // edge is tested from both sides.
            int[] hours = {5, 6, 22, 23};
            boolean[] sound = {false, true, true, false};
            for (int i = 0; i < hours.length; i++) {
                atLocalHour(hours[i]);
                ShadowLog.clear();
                Notification bonus = fire(alarm);
                // The log line appears exactly when sound is dropped, so its presence must be the
                // inverse of the expected sound flag.
                assertEquals("hour " + hours[i], !sound[i], TestSupport.logged("HourlyBonus", "is_use_sound = false"));
                assertEquals("Spin now", bonus.extras.getString(Notification.EXTRA_TITLE));
            }
        } finally {
            // The default time zone is global to the JVM; restoring it keeps later tests on the
            // real zone.
            TimeZone.setDefault(saved);
        }
    }

    /** Puts the real clock at hh:30 local time by choice of time zone. */
    private static void atLocalHour(int hour) {
        // Minutes since UTC midnight, from the epoch milliseconds.
        long minuteOfDay = (System.currentTimeMillis() / 60000) % 1440;
        // Offset in minutes that makes local time hh:30, kept in 0..1439 because Java's % keeps
        // the sign. Example: at 10:00 UTC (600) and hour 5, 330 - 600 = -270, and -270 + 1440
        // gives 1170. That is +19:30, so local time reads 05:30.
        long offset = ((hour * 60 + 30 - minuteOfDay) % 1440 + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "test"));
    }
}
