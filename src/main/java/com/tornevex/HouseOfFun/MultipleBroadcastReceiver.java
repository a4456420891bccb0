/*
 * Passes the install-referrer broadcast on to every other receiver in this app that is registered
 * for that action. For each one it creates an instance by class name through reflection and calls
 * its onReceive with the same context and intent. A failure in one receiver is logged and does not
 * stop the rest.
 */
package com.tornevex.HouseOfFun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class MultipleBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        PackageManager packageManager = context.getPackageManager();
        // The query returns receivers from any package. The checks below keep only this app's
        // receivers and skip this class itself, which would otherwise call itself again.
        List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            // The action is checked for each entry, so an intent with any other action runs
            // nothing.
            String action = intent.getAction();
            if (resolveInfo.activityInfo.packageName.equals(context.getPackageName()) &&
                    "com.android.vending.INSTALL_REFERRER".equals(action)
                    && !this.getClass().getName().equals(resolveInfo.activityInfo.name)) {
                Log.i("MultipleBroadcastReceiver", "trigger onReceive: class: " + resolveInfo.activityInfo.name);
                try {
                    BroadcastReceiver broadcastReceiver =
                            (BroadcastReceiver) Class.forName(resolveInfo.activityInfo.name).newInstance();
                    broadcastReceiver.onReceive(context, intent);

                } catch (Throwable e) {
                    // Throwable is caught, so even errors from a target's constructor or onReceive
                    // are only logged.
                    Log.i("MultipleBroadcastReceiver", "error in BroadcastReceiver " + resolveInfo.activityInfo.name, e);
                }
            }
        }
    }
}
