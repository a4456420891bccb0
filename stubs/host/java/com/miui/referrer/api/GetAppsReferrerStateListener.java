package com.miui.referrer.api;

/**
 * Host-side stand-in for the listener type of Xiaomi's optional GetApps referrer library, which the app does not ship.
 * AppsFlyer looks for that library's client by name and skips it when absent, as here; the JVM's verifier, unlike
 * Android's, loads this listener type while verifying the AppsFlyer class that names it, so AppsFlyerLib.init would end
 * in NoClassDefFoundError. Only the type is declared: the client stays absent, as on a device without the library.
 */
public interface GetAppsReferrerStateListener {
}
