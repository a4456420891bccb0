/*
 * Supplies static entry points that do nothing: each void method has an empty body, and
 * staticIsInitialized always returns false.
 */
package com.tornevex.HouseOfFun;

public class AppLovinSDK
{
    public static void staticInit(String userID) {}
    public static void staticSetConsent(boolean consent) {}
    public static void staticSetCcpaConsent(boolean consent) {}
    public static void staticShowVideo() {}
    public static void staticShowVideo(String eventId) {}
    public static void staticShowVideo(String eventId, String placement, String userwebId) {}
    public static boolean staticIsInitialized() { return false; } // AppLovin is disabled
    public static void staticShowMediationDebugger() {}
}
