package com.appsflyer.lvl;

/**
 * Host-side stand-in for AppsFlyer's optional licence-verification add-on (com.appsflyer.lvl), which the app does not
 * ship. On a device AppsFlyer finds it missing when it calls it and goes on; the JVM's verifier instead rejects the
 * AppsFlyer class that names this listener type before that code can run, so every AppsFlyer event would end in
 * NoClassDefFoundError. Only the listener type is declared: the add-on's methods stay absent, as on a device.
 */
public final class AppsFlyerLVL {
    private AppsFlyerLVL() {}

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }
}
