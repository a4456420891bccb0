/*
 * On API S and later, hooks the platform ProfilingManager anomaly trigger. When the system reports
 * an anomaly, a snapshot of Java, native and system memory is logged and sent to native code, and
 * then the listener is told. install builds the instance behind a process-wide flag.
 * registerAnomalyProfiling checks the SDK level and the presence of the ProfilingManager classes
 * by name before touching Android17ProfilingBridge, whose callback runs onAnomaly on the main
 * thread. uninstall releases the bridge and clears the flag so install can run again.
 */
package com.tornevex.HouseOfFun.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.tornevex.HouseOfFun.Jni.JniInterface;
import com.tornevex.HouseOfFun.LogH;

/**
 * ProfilingManager anomaly trigger for pre-kill memory ETS.
 * The ProfilingManager classes are looked up by name before Android17ProfilingBridge is loaded.
 */
public final class Android17MemorySupport
{
    public static final int MIN_SDK = Build.VERSION_CODES.S;
    /**
     * Set by install even when profiling registration fails, so a second install is refused until
     * uninstall runs.
     */
    private static boolean sIsInstalled = false;

    public interface MemoryPressureListener
    {
        void onMemoryPressure(String trigger);
    }

    private final Context mContext;
    private final MemoryPressureListener mListener;
    private final long mStartTimeMs;
    private Android17ProfilingBridge mProfilingBridge;

    private Android17MemorySupport(Context context, MemoryPressureListener listener)
    {
        // The application context is kept so the instance holds no activity.
        mContext = context.getApplicationContext();
        mListener = listener;
        // Start point for the sessionDuration value in the anomaly report.
        mStartTimeMs = System.currentTimeMillis();
    }

    public static Android17MemorySupport install(Context context, MemoryPressureListener listener)
    {
        // A duplicate install returns null, the same as an unsupported SDK, so callers cannot tell
        // the two apart.
        if (sIsInstalled) {
            LogH.w("Android17MemorySupport.install: Already installed, skipping duplicate");
            return null;
        }
        if (Build.VERSION.SDK_INT < MIN_SDK) {
            return null;
        }

        LogH.w("Android17MemorySupport.install: Installing for SDK=" + Build.VERSION.SDK_INT);
        Android17MemorySupport support = new Android17MemorySupport(context, listener);
        support.registerAnomalyProfiling();
        sIsInstalled = true;
        LogH.w("Android17MemorySupport installed sdk=" + Build.VERSION.SDK_INT);
        return support;
    }

    private void registerAnomalyProfiling()
    {
        // install accepts SDK S and up, but profiling starts only at VANILLA_ICE_CREAM; between
        // those levels install succeeds with no bridge.
        if (Build.VERSION.SDK_INT < PROFILING_MIN_SDK || !isProfilingApiAvailable()) {
            LogH.w("ProfilingManager API not present on sdk=" + Build.VERSION.SDK_INT
                    + ", skipping anomaly profiling");
            return;
        }
        try {
            Android17ProfilingBridge bridge = new Android17ProfilingBridge();
            // The method reference adapts onAnomaly to AnomalyCallback; the bridge is kept only
            // when register returns true.
            if (bridge.register(mContext, this::onAnomaly)) {
                mProfilingBridge = bridge;
            }
        } catch (Throwable e) {
            LogH.w("registerAnomalyProfiling failed: " + e);
            mProfilingBridge = null;
        }
    }

    /** Lowest SDK on which anomaly profiling is attempted; checked before loading Android17ProfilingBridge. */
    private static final int PROFILING_MIN_SDK = Build.VERSION_CODES.VANILLA_ICE_CREAM;

    private static boolean isProfilingApiAvailable()
    {
        try {
            ClassLoader cl = Android17MemorySupport.class.getClassLoader();
            // false loads each class without initializing it; any missing class throws and makes
            // the method return false.
            Class.forName("android.os.ProfilingManager", false, cl);
            Class.forName("android.os.ProfilingResult", false, cl);
            Class.forName("android.os.ProfilingTrigger", false, cl);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only the ANOMALY ProfilingManager trigger is used.
     */
    private void onAnomaly()
    {
        onMemoryAnomalyDetected();
        // The listener is called even if the snapshot failed, since onMemoryAnomalyDetected
        // catches its own errors.
        mListener.onMemoryPressure("TRIGGER_TYPE_ANOMALY");
    }

    private void onMemoryAnomalyDetected()
    {
        try {
            long sessionMs = System.currentTimeMillis() - mStartTimeMs;

            Runtime runtime = Runtime.getRuntime();
            long javaMaxMb = runtime.maxMemory() / 1024 / 1024;
            // Total and free are each truncated to whole MB before subtracting.
            long javaUsedMb = (runtime.totalMemory() / 1024 / 1024) - (runtime.freeMemory() / 1024 / 1024);

            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            // Uses native heap PSS in KB converted to MB, e.g. 204800 gives 200.
            long nativeHeapMb = memInfo.nativePss / 1024;
            long dalvikHeapMb = memInfo.dalvikPss / 1024;
            long otherMb = memInfo.otherPss / 1024;

            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo sysInfo = new ActivityManager.MemoryInfo();
            // With no ActivityManager, sysInfo keeps its default zeros, so the system fields
            // report 0.
            if (am != null) am.getMemoryInfo(sysInfo);
            long sysAvailMb = sysInfo.availMem / 1024 / 1024;
            long sysTotalMb = sysInfo.totalMem / 1024 / 1024;
            boolean sysLowMem = sysInfo.lowMemory;

            // sessionMs / 60000 gives whole minutes, for example 150000 ms gives 2.
            String details = String.format(
                    "trigger=ANOMALY||sessionDuration=%dmin||javaUsed=%dMB||javaMax=%dMB||nativeHeap=%dMB||dalvikHeap=%dMB||otherPss=%dMB||systemAvail=%dMB||systemTotal=%dMB||systemLowMem=%s||sdk=%d||device=%s",
                    sessionMs / 60000,
                    javaUsedMb,
                    javaMaxMb,
                    nativeHeapMb,
                    dalvikHeapMb,
                    otherMb,
                    sysAvailMb,
                    sysTotalMb,
                    sysLowMem,
                    Build.VERSION.SDK_INT,
                    Build.MODEL);

            LogH.w("Android17_MemoryAnomaly_PreKill: " + details);
            JniInterface.nativeSendAndroid17MemoryETS(150, details);
        } catch (Throwable t) {
            LogH.w("onMemoryAnomalyDetected failed: " + t);
        }
    }

    public void uninstall()
    {
        // The field and flag are cleared before unregistering, so a throw from unregister still
        // leaves the instance uninstalled.
        Android17ProfilingBridge toClose = mProfilingBridge;
        mProfilingBridge = null;
        sIsInstalled = false;

        if (toClose == null) {
            LogH.w("Android17MemorySupport.uninstall: Nothing to uninstall");
            return;
        }
        try {
            LogH.w("Android17MemorySupport.uninstall: Unregistering ProfilingManager");
            toClose.unregister();
            LogH.w("Android17MemorySupport.uninstall: Complete");
        } catch (Throwable t) {
            LogH.w("uninstall failed: " + t);
        }
    }

}
