package com.tornevex.HouseOfFun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test support: picks the market flavour (the manifest's meta-data), launches the game, waits (bounded) for results. */
public final class TestMarkets {
    private TestMarkets() {}

    /** The app's meta-data as TargetsManager.Init reads it; changes hold for the test. */
    public static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Makes the next launch a build of that market (IS_AMAZONE, IS_SAMSUNG, IS_PRAS_VIP ...). */
    public static void use(String marketFlag) {
        metaData().putBoolean("IS_GOOGLE_PLAY", false);
        metaData().putBoolean(marketFlag, true);
    }

    /** Runs display frames (main looper and render thread) until the condition holds or the time is up; returns the condition. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Counted in sleeps: the app's packages are instrumented, so System time here is Robolectric's paused clock.
        for (long waited = 0; !condition.getAsBoolean() && waited < millis; waited += 20) {
            AndroidHost.frame();
            Thread.sleep(20);
        }
        AndroidHost.frame();
        return condition.getAsBoolean();
    }

    /** Launches the game as the launcher does. */
    public static ActivityController<HOFActivity> launch() throws Exception {
        return AndroidHost.launch(AndroidHost.launcherIntent());
    }

    /** Waits until the engine has had n calls of that name; returns whether it did. */
    public static boolean calls(String name, int n) throws InterruptedException {
        return await(() -> Engine.count(name) == n, 5000);
    }
}
