package com.tornevex.HouseOfFun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Test support: picks the market flavour the manifest's meta-data names, and waits (bounded) for async results. */
public final class TestMarkets {
    private TestMarkets() {}

    /** The app's meta-data as TargetsManager.Init reads it; changes hold until the test ends. */
    public static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Makes the next launch a build of the market whose flag is given (IS_AMAZONE, IS_SAMSUNG, IS_PRAS_VIP ...). */
    public static void use(String marketFlag) {
        metaData().putBoolean("IS_GOOGLE_PLAY", false);
        metaData().putBoolean(marketFlag, true);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Counted in sleeps: the app's packages are instrumented, so System time here is Robolectric's paused clock.
        for (long waited = 0; !condition.getAsBoolean() && waited < millis; waited += 20) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
