/*
 * Checks that the activity's memory callbacks become nativeOnLowMemory calls counted by the test
 * Engine, and that the Android17MemorySupport helper is created during launch. Each test launches
 * the activity through AndroidHost, calls the callbacks on it directly, then reads the Engine's
 * call count.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentCallbacks2;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;
import com.tornevex.HouseOfFun.util.Android17MemorySupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Memory pressure reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class MemoryTest {
    @Test
    public void lowMemoryReachesTheEngine() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        activity.onLowMemory();
        // Exactly one call is recorded, so launching the activity must record no nativeOnLowMemory
        // call of its own.
        assertEquals(1, Engine.count("nativeOnLowMemory"));
    }

    @Test
    public void trimLevels() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        // While the game is in front, the running levels are left alone.
        int[] ignored = {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL};
        // These running levels arrive while the app is in front, and none of them may reach the
        // engine.
        for (int level : ignored) activity.onTrimMemory(level);
        assertEquals(0, Engine.count("nativeOnLowMemory"));
        int[] told = {ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
                ComponentCallbacks2.TRIM_MEMORY_MODERATE, ComponentCallbacks2.TRIM_MEMORY_COMPLETE};
        for (int level : told) activity.onTrimMemory(level);
        // Each of the four hidden or background levels is forwarded once, so the count equals
        // told.length, 4; a level forwarded twice or not at all fails here.
        assertEquals(told.length, Engine.count("nativeOnLowMemory"));
    }

    @Test
    public void anomalySupportInstallsAtStart() throws Exception {
        // A fresh process: nothing installed yet.
        ReflectionHelpers.setStaticField(Android17MemorySupport.class, "sIsInstalled", false);
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        // The helper is read from the activity's private field by reflection; a null here means
        // installation was skipped at start.
        Android17MemorySupport support = ReflectionHelpers.getField(activity, "m_android17MemorySupport");
        // Installed on SDK >= 31, also where ProfilingManager (API 36) is missing, as on this SDK 35.
        assertNotNull(support);
    }
}
