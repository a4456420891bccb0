/*
 * Measures wall-clock time between named start and tick calls and can report durations to Sentry
 * as transactions. start records the current millisecond time per tag in a static map. tick reads
 * it back, converts the gap to seconds and logs it, and can pass it to trackEvent. trackEvent
 * queues the event and sends the whole queue once the Sentry hub is enabled and healthy.
 */
package com.tornevex.HouseOfFun.util;

import android.util.Log;

import io.sentry.IHub;
import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SentryLongDate;
import io.sentry.SpanStatus;

import java.util.HashMap;
import java.util.Map;

public final class AnanasChrono {
    private static final String TAG = "ChronoTimer";

    /**
     * Tag to start time in milliseconds; calling start again overwrites it, and tick never removes
     * it, so repeated ticks all measure from the same start.
     */
    private static final HashMap<String, Long> s_chronoMap = new HashMap<>();
    /**
     * Keyed by "tag: label"; if the same name is queued twice before a flush, only the latest
     * duration is kept.
     */
    private static final HashMap<String, Float> s_pendingEvents = new HashMap<>();

    public static void trackEvent(String tag, String label, float duration) {
        try {
            String traceName = tag + ": " + label;

            // Add the event to the pending list
            s_pendingEvents.put(traceName, duration);

            // Send the queued event only when sentry is initialized
            IHub sentryHub = Sentry.getCurrentHub();
            // While Sentry is disabled or unhealthy, events stay queued and are sent by a later
            // call.
            if(sentryHub.isEnabled() && sentryHub.isHealthy()) {

                for (Map.Entry<String, Float> traceEntry : s_pendingEvents.entrySet()) {

                    String tName = traceEntry.getKey();
                    // Seconds to nanoseconds, for example 2.5 gives 2500000000.
                    long tsNanos = (long) (traceEntry.getValue() * 1.0e9f);

                    ITransaction transaction = Sentry.startTransaction(tName, tName);
                    // Each transaction is started now and finished at the current time plus the
                    // duration.
                    transaction.finish(SpanStatus.OK, new SentryLongDate(Sentry.getCurrentHub().getOptions().getDateProvider().now().nanoTimestamp() + tsNanos));
                }

                // Clear the list
                s_pendingEvents.clear();
            }
        } catch (Exception ex) {
            // An exception before the clear leaves the queue intact for the next attempt.
            Log.e("Error sending timestamp", ex.toString());
        }
    }

    public static void start(String tag) {
        if (tag.isEmpty()) {
            Log.e(AnanasChrono.TAG, "TAG couldn't be empty");
        } else {
            s_chronoMap.put(tag, currentTime());
        }
    }

    public static float tick(String tag, String note) {
        return tick(tag, note, false);
    }

    public static float tick(String tag, String note, boolean trackEvent) {
        // Empty or never-started tags return 0.
        if (!tag.isEmpty() && s_chronoMap.containsKey(tag)) {

            long startTime = s_chronoMap.get(tag);
            float time = difference(startTime);
            Log.d(AnanasChrono.TAG, tag + ": " + note + " " + time + " seconds.");

            if (trackEvent) {
                trackEvent(tag, note, time);
            }

            return time;
        } else {
            Log.e(AnanasChrono.TAG, "TAG couldn't be empty");
        }

        return 0;
    }

    public static float tick(String tag) {
        return tick(tag, "");
    }

    //---------------------------------------------------------------------------------------------
    private static long currentTime() {
        return System.currentTimeMillis();
    }

    private static float difference(long startTime) {
        // Elapsed milliseconds as seconds, for example 1500 ms gives 1.5.
        return (float) (System.currentTimeMillis() - startTime) / 1000.f;
    }
}
