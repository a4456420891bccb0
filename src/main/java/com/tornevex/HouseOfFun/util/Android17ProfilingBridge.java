/*
 * Registers one ProfilingManager anomaly trigger plus a result consumer that calls AnomalyCallback
 * on the main thread when a result has no error. unregister removes the consumer and clears the
 * app's triggers. register stores the manager and consumer in fields that unregister later reads,
 * so unregister does nothing unless register got that far.
 */
package com.tornevex.HouseOfFun.util;

import android.content.Context;
import android.os.Handler;
import android.os.ProfilingManager;
import android.os.ProfilingResult;
import android.os.ProfilingTrigger;

import com.tornevex.HouseOfFun.LogH;

import java.util.ArrayList;
import java.util.List;

/**
 * ProfilingManager calls kept in their own class, so it is loaded only after
 * Android17MemorySupport has checked that the ProfilingManager classes exist.
 */
final class Android17ProfilingBridge
{
    interface AnomalyCallback {
        void onAnomaly();
    }

    private ProfilingManager mProfilingManager;
    private java.util.function.Consumer<ProfilingResult> mConsumer;

    boolean register(Context context, AnomalyCallback callback)
    {
        // TRIGGER_TYPE_ANOMALY is read by reflection at runtime; -1 when the field is missing.
        int anomalyTriggerType;
        try {
            java.lang.reflect.Field f = ProfilingTrigger.class.getDeclaredField("TRIGGER_TYPE_ANOMALY");
            f.setAccessible(true);
            // The field is static, so it is read with a null receiver; an access failure falls
            // back to -1.
            anomalyTriggerType = f.getInt(null);
        } catch (Throwable ignored) {
            anomalyTriggerType = -1;
        }
        if (anomalyTriggerType < 0) {
            LogH.w("TRIGGER_TYPE_ANOMALY unavailable on this build");
            return false;
        }

        // If the service is missing, register returns false before any trigger is added.
        mProfilingManager = context.getSystemService(ProfilingManager.class);
        if (mProfilingManager == null) {
            LogH.w("ProfilingManager unavailable");
            return false;
        }

        List<ProfilingTrigger> triggers = new ArrayList<>();
        triggers.add(new ProfilingTrigger.Builder(anomalyTriggerType).build());
        mProfilingManager.addProfilingTriggers(triggers);

        Handler mainHandler = new Handler(context.getMainLooper());
        // Posting through a main-looper Handler makes the consumer, and so the anomaly callback,
        // run on the main thread.
        java.util.concurrent.Executor mainExecutor = mainHandler::post;

        mConsumer = (ProfilingResult result) -> {
            int errorCode = result.getErrorCode();
            LogH.w("ProfilingManager anomaly result errorCode=" + errorCode);
            // Results carrying an error code are only logged.
            if (errorCode == ProfilingResult.ERROR_NONE) {
                callback.onAnomaly();
            }
        };
        mProfilingManager.registerForAllProfilingResults(mainExecutor, mConsumer);
        LogH.w("registered ProfilingManager TRIGGER_TYPE_ANOMALY=" + anomalyTriggerType);
        return true;
    }

    void unregister()
    {
        // Both fields are cleared together.
        ProfilingManager manager = mProfilingManager;
        java.util.function.Consumer<ProfilingResult> consumer = mConsumer;
        if (manager == null || consumer == null) return;
        try {
            manager.unregisterForAllProfilingResults(consumer);
            // clearProfilingTriggers removes every trigger the app has added, not only the anomaly
            // trigger.
            manager.clearProfilingTriggers();
        } finally {
            // Runs in finally, so both fields are cleared even when unregistering throws.
            mProfilingManager = null;
            mConsumer = null;
        }
    }
}
