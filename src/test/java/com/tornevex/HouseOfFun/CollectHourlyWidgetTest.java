/*
 * Robolectric tests for the collect-hourly home-screen widget. The first test sends the engine's
 * JSON state through Alarm and checks the drawn art, timer, amount and layers. It then fires the
 * repeating one-minute alarm after the collect time to check that the widget switches to collect
 * art and the alarm stops, and that a pin request adds a second widget. The second test skips the
 * engine and broadcasts extras straight to Alarm, which is the same kind of intent the minute
 * alarm carries. It checks how the step is clamped and how the time left is rounded.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.util.CollectHourlyWidgetProvider;

import java.time.Duration;

/** The collect-hourly home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class CollectHourlyWidgetTest {
    /**
     * One minute in milliseconds, the unit for every time offset in these tests.
     */
    private static final long MINUTE = 60 * 1000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private ActivityController<HOFActivity> game;

    @After
    public void toBackground() {
        // Pausing and then stopping moves the game to the background; a test that already did this
        // sets the field to null so the hook skips it.
        if (game != null) game.pause().stop();
    }

    private static int image(View widget, int id) {
        // The ImageView's drawable is read through its shadow to get the resource id it was
        // created from, so the art can be compared by R.drawable id.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void engineStateIsDrawnAndTheMinuteAlarmTurnsItToCollect() throws Exception {
        // The widget is placed before the game launches, so the engine's first update already
        // finds it.
        int placed = widgets.createWidget(CollectHourlyWidgetProvider.class, R.layout.collect_hourly_widget_layout);
        game = AndroidHost.launch(AndroidHost.launcherIntent());
        // The collect time is 20 hours ahead, which is 20 × 60 × 60,000 = 72,000,000 ms.
        long collectAt = ShadowSystem.currentTimeMillis() + 20 * 60 * MINUTE;
        Alarm.StartCollectHourlyWidgetNotification("{\"timestamp\":" + collectAt + ",\"amountCoins\":\"1,250,000\","
                + "\"currentStep\":2,\"isIncrease\":true,\"isTurbo\":false,\"autoCollect\":[]}");
        // Widget updates are posted to the main looper, so the looper must run before any view is
        // read.
        ShadowLooper.idleMainLooper();

        View widget = widgets.getViewFor(placed);
        // Step 2 with the collect time still ahead selects the timer art for that step.
        assertEquals(R.drawable.state_timer_2, image(widget, R.id.wheelOfFunSpin));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.timerLayer).getVisibility());
        // Only the HH:MM shape is checked here, because the exact minutes depend on the clock.
        assertTrue(text(widget, R.id.collectHourlyTime).matches("\\d\\d:\\d\\d"));
        assertEquals("1,250,000", text(widget, R.id.collectHourlyAmount));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.increaseLayer).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.turboLayer).getVisibility());
        assertEquals("CollectHourlyWidget", Alarm.GetCollectHourlyWidgetNames());

        ShadowAlarmManager.ScheduledAlarm minute = alarms.peekNextScheduledAlarm();
        // The alarm repeats every minute and redraws the widget with a new time left.
        assertEquals(MINUTE, minute.getIntervalMs());
        // The game goes to the background before the alarm fires, and the field is cleared so the
        // hook does not pause it a second time.
        game.pause().stop();
        game = null;
        // Moving the clock 21 hours puts it one hour past the 20-hour collect time.
        ShadowSystemClock.advanceBy(Duration.ofHours(21));
        // Sending the alarm's PendingIntent by hand stands in for AlarmManager delivering it.
        minute.operation.send();
        ShadowLooper.idleMainLooper();
        widget = widgets.getViewFor(placed);
        assertEquals(R.drawable.state_collect_2, image(widget, R.id.wheelOfFunSpin));
        assertEquals(View.GONE, widget.findViewById(R.id.timerLayer).getVisibility());
        assertNull("the minute alarm stops after collect time", alarms.peekNextScheduledAlarm());
        // Once pinning is supported, the request places one more widget, and the names come back
        // joined by commas.
        widgets.setRequestPinAppWidgetSupported(true);
        Alarm.RequestToAddCollectHourlyWidget();
        assertEquals("the launcher pinned another", "CollectHourlyWidget,CollectHourlyWidget", Alarm.GetCollectHourlyWidgetNames());
    }

    /**
     * Step art clamped to 0..4; time left as HH:MM rounded up to the minute, hours not wrapped. Each draw comes
     * from the minute alarm's own intent. Bounds come from the clock before and after, in case it moved.
     */
    @Test
    public void stepArtAndTimeLeftFormatting() throws Exception {
        // No game activity is launched in this test, so the game is marked inactive before the
        // broadcasts arrive.
        Alarm.SetIsHofActive(false);
        int placed = widgets.createWidget(CollectHourlyWidgetProvider.class, R.layout.collect_hourly_widget_layout);
        // Time left per case: 90 minutes, 30 seconds, 25 hours plus 1 ms, and 90 minutes. The last
        // case is placed in the past.
        long[] left = {90 * MINUTE, 30 * 1000L, 25 * 60 * MINUTE + 1, 90 * MINUTE};
        // Steps 9 and -1 are outside 0..4 and are clamped to timer_4 and timer_0. Step 3 with a
        // past time gives collect_3.
        int[] steps = {9, 1, -1, 3};
        int[] art = {R.drawable.state_timer_4, R.drawable.state_timer_1, R.drawable.state_timer_0, R.drawable.state_collect_3};
        for (int i = 0; i < left.length; i++) {
            long before = ShadowSystem.currentTimeMillis();
            // Cases 0 to 2 lie ahead of the clock; case 3 lies 90 minutes behind it.
            long collectAt = i < 3 ? before + left[i] : before - left[i];
            app.sendBroadcast(new Intent(app, Alarm.class).putExtra("timestamp", collectAt)
                    .putExtra("amountCoins", "5").putExtra("currentStep", steps[i]));
            ShadowLooper.idleMainLooper();
            long after = ShadowSystem.currentTimeMillis();
            View widget = widgets.getViewFor(placed);
            assertEquals("case " + i, art[i], image(widget, R.id.wheelOfFunSpin));
            // A past collect time hides the timer, so there is no time text to check.
            if (i == 3) {
                assertEquals(View.GONE, widget.findViewById(R.id.timerLayer).getVisibility());
                continue;
            }
            String shown = text(widget, R.id.collectHourlyTime);
            assertTrue(shown, shown.matches("\\d\\d:\\d\\d"));
            // HH:MM is turned back into whole minutes. Case 2 is 1500 minutes plus 1 ms, which
            // rounds up to 1501 and shows as "25:01", not wrapped to 01:01.
            long minutes = Long.parseLong(shown.substring(0, 2)) * 60 + Long.parseLong(shown.substring(3));
            // (x + MINUTE - 1) / MINUTE rounds up. Measuring from the clock before the broadcast
            // gives the largest allowed value and measuring from the clock after it gives the
            // smallest. Case 1 gives 30,000 ms, which rounds up to 1 minute, shown as "00:01".
            assertTrue("case " + i + ": " + shown, minutes <= (collectAt - before + MINUTE - 1) / MINUTE
                    && minutes >= (collectAt - after + MINUTE - 1) / MINUTE);
        }
    }
}
