/*
 * Installs a com.android.vending package with a fixed version code under Robolectric and binds its
 * referrer service to a stub whose c returns the given referrer with fixed timestamps, not the
 * real click and install times.
 */
package com.tornevex.HouseOfFun.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Google Play Store app as the install referrer library finds it: the package com.android.vending
 * (a version with the referrer API) and its GetInstallReferrerService, which answers the referrer the app was
 * installed with.
 */
public final class PlayStore {
    public static final ComponentName REFERRER_SERVICE =
            new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private PlayStore() {}

    public static void install(final String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REFERRER_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(REFERRER_SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });
    }
}
