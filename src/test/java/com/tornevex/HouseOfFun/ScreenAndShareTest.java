/*
 * Exercises the static Device, HOFActivity and Utility calls the engine makes to set screen
 * orientation, keep the screen on, report display cutout insets, and share text, mail and SMS. The
 * engine's side is the test Engine, which records calls such as setOrientation and setNotchOfsetts
 * and answers nativeIsLandscapeOrientation. Calls the engine makes from its own thread go through
 * fromEngine, which idles the main looper afterwards so posted work runs, and chosen() then
 * unwraps the chooser the activity started.
 */
package com.tornevex.HouseOfFun;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Orientation, stand-by and display cutout; sharing, mail and SMS through a chooser. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAndShareTest {
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        // Reset after launch so only the calls each test makes are compared.
        Engine.reset();
    }

    /** The engine calls from its own thread; the activity runs what it posted. */
    private static void fromEngine(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        // The join is capped at 10 seconds so a stuck call cannot hang the test; idling next runs
        // what the call posted to the main thread.
        engine.join(10000);
        ShadowLooper.idleMainLooper();
    }

    private Intent chosen(Runnable call, String title) throws InterruptedException {
        fromEngine(call);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real intent under EXTRA_INTENT; its action and title are checked
        // before returning it.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void insets(DisplayCutout cutout) {
        View game = activity.findViewById(R.id.OpenGL_View);
        // Insets carrying only a cutout are applied to the game's GL view; null stands for no
        // cutout.
        game.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
    }

    @Test
    public void engineTurnsTheGameToLandscapeAndTellsItTheDisplayRotation() {
        // With the display at its default rotation 0, landscape is requested and the engine gets
        // setOrientation 0.
        Device.SerDeviceOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        for (int rotation : new int[] {Surface.ROTATION_90, Surface.ROTATION_270}) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            Device.SerDeviceOrientation(true);
        }
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        Device.SerDeviceOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The expected list maps rotation 0 to 0, 90 to 3 and 270 to 2, and the portrait call
        // reports 0 even though the display was left at 180.
        assertEquals(asList("setOrientation 0", "setOrientation 3", "setOrientation 2", "setOrientation 0"), Engine.calls("setOrientation"));
    }

    @Test
    public void screenOrientationFollowsTheEngineAndTheAccelerometer() {
        Engine.answer("nativeIsLandscapeOrientation", true);
        Device.CheckScreenOrientation();
        // Without an accelerometer, the engine's landscape answer gives fixed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Device.CheckScreenOrientation();
        // Once an accelerometer exists, landscape follows the sensor between its two sides.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Engine.answer("nativeIsLandscapeOrientation", false);
        Device.CheckScreenOrientation();
        // When the engine answers false the result is portrait, with or without the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void standByModeDisabledKeepsTheScreenOn() throws Exception {
        fromEngine(() -> Device.SetStandByModeDisabled(true));
        // The flag is changed on the main thread after the engine-thread call, so it is checked
        // only after fromEngine has idled the looper.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fromEngine(() -> Device.SetStandByModeDisabled(false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void cutoutSafeInsetsReachTheEngine() {
        // The safe top inset is 80 and the cutout spans x 120 to 200; the engine gets one call
        // whose third value is that 80.
        insets(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(120, 0, 200, 80), null, null));
        insets(null);
        // Removing the cutout afterwards sends no further call on this display.
        assertEquals(asList("setNotchOfsetts 0 0 80 0"), Engine.calls("setNotchOfsetts"));
    }

    @Test
    @Config(qualifiers = "w1000dp-h1050dp")
    public void onANearSquareDisplayTheCutoutAreaWidensTheInsets() {
        // The safe top inset is only 40, but on this 1000 by 1050 dp display the expected call
        // carries 100 and 80, the cutout rect's width and height; removing the cutout then sends
        // all zeros.
        insets(new DisplayCutout(Insets.of(0, 40, 0, 0), null, new Rect(0, 0, 100, 80), null, null));
        insets(null);
        assertEquals(asList("setNotchOfsetts 100 0 80 0", "setNotchOfsetts 0 0 0 0"), Engine.calls("setNotchOfsetts"));
    }

    @Test
    public void engineSharesAMessage() throws Exception {
        // The chooser's title is the shared message text itself.
        Intent send = chosen(() -> HOFActivity.ShareMessage("Join me at House of Fun!"), "Join me at House of Fun!");
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals("Join me at House of Fun!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailAndSmsCarryTheirFields() throws Exception {
        Intent mail = chosen(() -> Utility.SendEmail("Here is a gift", "friend@example.com", "Gift"), "Send mail...");
        assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
        assertEquals("Here is a gift", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"friend@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Gift", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The inner mail intent carries FLAG_ACTIVITY_SINGLE_TOP.
        assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        Intent bare = chosen(() -> Utility.SendEmail("Hi", "", ""), "Send mail...");
        // Empty recipient and subject leave those extras out rather than setting them empty.
        assertFalse(bare.hasExtra(Intent.EXTRA_EMAIL) || bare.hasExtra(Intent.EXTRA_SUBJECT));

        Intent sms = chosen(() -> Utility.SendSms("Code 1234"), "Send sms...");
        // SMS goes out as a view intent of the mms-sms type, with its text in the sms_body extra.
        assertEquals(Intent.ACTION_VIEW + " vnd.android-dir/mms-sms", sms.getAction() + " " + sms.getType());
        assertEquals("Code 1234", sms.getStringExtra("sms_body"));
    }
}
