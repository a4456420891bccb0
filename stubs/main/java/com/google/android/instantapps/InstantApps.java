// Stand-in for Google's Instant Apps library (com.google.android.instantapps), which no registry
// serves. The install prompt it stands for is Play's; here the app's store page is opened instead,
// and if nothing can show it the prompt is only logged.
package com.google.android.instantapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class InstantApps {

    private static final String TAG = "InstantApps";

    public static void showInstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
        Uri storePage = Uri.parse("market://details?id=" + activity.getPackageName()
                + "&referrer=" + Uri.encode(referrer == null ? "" : referrer));
        Log.i(TAG, "showInstallPrompt: " + storePage + ", after install: " + postInstallIntent);
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, storePage), requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "showInstallPrompt: no store to show the install prompt");
        }
    }
}
