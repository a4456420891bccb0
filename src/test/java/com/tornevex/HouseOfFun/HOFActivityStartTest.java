/*
 * Launches the activity through AndroidHost with the launcher intent and checks what the engine
 * saw: the lifecycle reaching resumed, the main views, a single init, and how declared system
 * features choose the PC layout and the PC modes. Engine is read by call name, either as a count
 * or as the recorded call strings.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HOFActivityStartTest {
    @Test
    public void launcherIntentStartsTheGameToResumed() throws Exception {
        ActivityController<HOFActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity activity = controller.get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.findViewById(R.id.mainLayout));
        assertNotNull(activity.findViewById(R.id.OpenGL_View));
        assertNotNull(HOFActivity.GetSurfaceView());
        assertTrue(Engine.count("nativeResume") > 0);
        // Exactly one nativeInit, while at least one render has already been counted, so a first
        // frame has run by the time launch returns.
        assertEquals(1, Engine.count("nativeInit"));
        assertTrue(Engine.count("nativeRender") > 0);
    }

    /**
     * Declares the feature on the shadow package manager before launching; null launches as a
     * plain phone. Nothing clears the flag, so a later launchWith in the same test sees every
     * feature declared so far.
     */
    private static HOFActivity launchWith(String feature) throws Exception {
        if (feature != null) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
        return AndroidHost.launch(AndroidHost.launcherIntent()).get();
    }

    @Test
    public void pcModeLayout() throws Exception {
        // A phone: layout main, no PC mode.
        HOFActivity activity = launchWith(null);
        assertNull(activity.findViewById(R.id.pcBackground));
        assertEquals(0, Engine.count("EnablePCMode"));
        // Chrome OS: PC mode with the main_pc layout.
        activity = launchWith("org.chromium.arc.device_management");
        assertNotNull(activity.findViewById(R.id.pcBackground));
        assertTrue(HOFActivity.GetIsPC() && !HOFActivity.GetIsGooglePlayPC());
        assertEquals(Arrays.asList("EnablePCMode"), Engine.calls("EnablePCMode"));
        assertEquals(0, Engine.count("EnableGooglePlayPCMode"));
        // In portrait the PC game view keeps 2:3 inside the window, and the engine gets that size.
        android.view.View game = activity.findViewById(R.id.OpenGL_View);
        // The expected width is two thirds of the layout height, rounded down by integer division.
        // A layout 960 pixels high gives a game view 640 wide, and the first nativeResize must
        // begin "nativeResize 640 960 ".
        int height = activity.findViewById(R.id.mainLayout).getHeight();
        assertEquals(height * 2 / 3, game.getWidth());
        assertTrue(Engine.calls("nativeResize").get(0).startsWith("nativeResize " + height * 2 / 3 + " " + height + " "));
        // Google Play PC: PC mode too, and the engine is told which.
        activity = launchWith("com.google.android.play.feature.HPE_EXPERIENCE");
        assertNotNull(activity.findViewById(R.id.pcBackground));
        assertTrue(HOFActivity.GetIsGooglePlayPC());
        assertEquals(1, Engine.count("EnablePCMode"));
        assertEquals(1, Engine.count("EnableGooglePlayPCMode"));
    }
}
