package android.os;

/**
 * Compile-only declaration of the API 36 ProfilingTrigger that util/Android17ProfilingBridge builds and android-all 15
 * lacks; never compiled into the app (see ProfilingManager beside it).
 */
public final class ProfilingTrigger {
    public static final class Builder {
        public Builder(int triggerType) {}
        public ProfilingTrigger build() { return null; }
    }
}
