package com.tornevex.HouseOfFun.host;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.tornevex.HouseOfFun.HOFActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host-side stand-in for the parts of an Android device that Robolectric leaves out: a mounted external storage, the
 * manifest's content providers installed at process start (as Android does before any component runs), and the
 * launcher starting the MAIN/LAUNCHER activity.
 */
public final class AndroidHost {
    private AndroidHost() {}

    /** What Android does when the app's process starts. */
    public static void startProcess() throws Exception {
        Engine.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.content.Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (ProviderInfo info : providers) {
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class), info.authority);
        }
    }

    /** The launcher's intent for the app's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the process and launches the game's activity to resumed, as a tap on its icon does. */
    public static ActivityController<HOFActivity> launch(Intent intent) throws Exception {
        startProcess();
        return Robolectric.buildActivity(HOFActivity.class, intent).setup();
    }
}
