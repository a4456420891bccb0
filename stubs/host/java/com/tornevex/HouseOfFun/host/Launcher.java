package com.tornevex.HouseOfFun.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.tornevex.HouseOfFun.HOFActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the device's launcher, the host's part only: starts the app the way a tap on its icon does (the
 * manifest's MAIN/LAUNCHER activity) under Robolectric, runs it to resumed with its game surface and a second of
 * frames, prints the app's log to the terminal, writes a screenshot of the window to target/screenshot.png and exits
 * non-zero if the activity did not reach resumed. Run by the README's start command.
 */
public final class Launcher {
    private Launcher() {}

    public static final String SCREENSHOT = "target/screenshot.png";

    public static void main(String[] args) {
        // As the test runs: android-all instrumented here, the app's log on stdout.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", "stdout");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The launch itself, run by JUnitCore under Robolectric; a nested class, so surefire never picks it up. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void launch() throws Exception {
            ActivityController<HOFActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
            for (int i = 0; i < 30; i++) AndroidHost.frame();
            HOFActivity activity = controller.get();

            View window = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            new File(SCREENSHOT).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            Lifecycle.State state = activity.getLifecycle().getCurrentState();
            System.out.println("Launcher: HOFActivity " + state + ", " + Engine.count("nativeRender") + " frames rendered, screenshot "
                    + new File(SCREENSHOT).getAbsolutePath());
            if (state != Lifecycle.State.RESUMED) throw new AssertionError("HOFActivity did not reach RESUMED: " + state);
        }
    }
}
