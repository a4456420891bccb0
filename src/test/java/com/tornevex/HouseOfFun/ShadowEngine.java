package com.tornevex.HouseOfFun;

import com.tornevex.HouseOfFun.Jni.JniInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records the engine calls of JniInterface that the tests look for. */
@Implements(JniInterface.class)
public class ShadowEngine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static int count(String name) {
        synchronized (calls) {
            return (int) calls.stream().filter(name::equals).count();
        }
    }

    @Implementation
    protected static void nativeInit(String iDocFolder, String iGameFolder, boolean isDebugMode, boolean isTestDevice, boolean iIsTablet, int iOSversion, com.tornevex.HouseOfFun.Requests.HttpRequests iHttpRequestsObj, float iDensity, float iScaledDensity, float iRealDPI, android.content.res.AssetManager assetManager, int iWidth, int iHeight) {
        calls.add("nativeInit");
    }

    @Implementation
    protected static void nativeResume() { calls.add("nativeResume"); }

    @Implementation
    protected static void nativePause() { calls.add("nativePause"); }

    @Implementation
    protected static void nativeResize(int iWidth, int iHeight, float iDensity) { calls.add("nativeResize"); }

    @Implementation
    protected static void nativeRender() { calls.add("nativeRender"); }
}
