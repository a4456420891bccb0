package android.os;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Compile-only declaration of the API 36 ProfilingManager members that util/Android17ProfilingBridge calls and
 * android-all 15 lacks. javac reads it from the source path and never compiles it: at run time the platform's own
 * class is used, and on SDK 35 Android17MemorySupport finds the API 36 classes absent.
 */
public final class ProfilingManager {
    public void registerForAllProfilingResults(Executor executor, Consumer<ProfilingResult> listener) {}
    public void unregisterForAllProfilingResults(Consumer<ProfilingResult> listener) {}
    public void addProfilingTriggers(List<ProfilingTrigger> triggers) {}
    public void clearProfilingTriggers() {}
}
