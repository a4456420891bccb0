package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

import java.util.Arrays;

/** J19: orientation, stand-by and display cutout, as the engine and the system drive them. */
@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        Engine.reset();
    }

    private static void fromEngineThread(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        engine.join(10000);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void engineTurnsTheGameToLandscapeAndTellsItTheDisplayRotation() throws Exception {
        Device.SerDeviceOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Device.SerDeviceOrientation(true);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Device.SerDeviceOrientation(true);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        Device.SerDeviceOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Arrays.asList("setOrientation 0", "setOrientation 3", "setOrientation 2", "setOrientation 0"), Engine.calls("setOrientation"));
    }

    @Test
    public void screenOrientationFollowsTheEngineAndTheAccelerometer() {
        Engine.answer("nativeIsLandscapeOrientation", true);
        Device.CheckScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Device.CheckScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Engine.answer("nativeIsLandscapeOrientation", false);
        Device.CheckScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void standByModeDisabledKeepsTheScreenOn() throws Exception {
        fromEngineThread(() -> Device.SetStandByModeDisabled(true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fromEngineThread(() -> Device.SetStandByModeDisabled(false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void cutoutSafeInsetsReachTheEngine() {
        View game = activity.findViewById(R.id.OpenGL_View);
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(120, 0, 200, 80), null, null);
        game.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        game.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(Arrays.asList("setNotchOfsetts 0 0 80 0"), Engine.calls("setNotchOfsetts"));
    }

    @Test
    @Config(qualifiers = "w1000dp-h1050dp")
    public void onANearSquareDisplayTheCutoutAreaWidensTheInsets() {
        View game = activity.findViewById(R.id.OpenGL_View);
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 40, 0, 0), null, new Rect(0, 0, 100, 80), null, null);
        game.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        game.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(Arrays.asList("setNotchOfsetts 100 0 80 0", "setNotchOfsetts 0 0 0 0"), Engine.calls("setNotchOfsetts"));
    }
}
