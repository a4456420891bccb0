package com.tornevex.HouseOfFun;

import com.tornevex.HouseOfFun.Jni.JniInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records the engine calls that the tests look for. Each entry is the method name followed by its arguments, e.g.
 * "nativeResize 1080 1920 5.0". Shadows of the other Jni classes record here too; tests call reset() first.
 */
@Implements(JniInterface.class)
public class ShadowEngine {
    private static final List<String> calls = new ArrayList<>();

    public static synchronized void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) {
            sb.append(' ').append(a instanceof int[] ? Arrays.toString((int[]) a) : String.valueOf(a));
        }
        calls.add(sb.toString());
    }

    public static synchronized void reset() { calls.clear(); }

    /** Every recorded call, in order. */
    public static synchronized List<String> all() { return new ArrayList<>(calls); }

    /** The recorded calls of that method, with their arguments. */
    public static synchronized List<String> calls(String name) {
        List<String> out = new ArrayList<>();
        for (String c : calls) {
            if (c.equals(name) || c.startsWith(name + " ")) out.add(c);
        }
        return out;
    }

    public static int count(String name) { return calls(name).size(); }

    @Implementation
    protected static void nativeInit(String iDocFolder, String iGameFolder, boolean isDebugMode, boolean isTestDevice, boolean iIsTablet, int iOSversion, com.tornevex.HouseOfFun.Requests.HttpRequests iHttpRequestsObj, float iDensity, float iScaledDensity, float iRealDPI, android.content.res.AssetManager assetManager, int iWidth, int iHeight) {
        record("nativeInit", iWidth, iHeight);
    }

    @Implementation
    protected static void nativeResume() { record("nativeResume"); }

    @Implementation
    protected static void nativePause() { record("nativePause"); }

    @Implementation
    protected static void nativeResize(int iWidth, int iHeight, float iDensity) { record("nativeResize", iWidth, iHeight); }

    @Implementation
    protected static void nativeRender() { record("nativeRender"); }
}
