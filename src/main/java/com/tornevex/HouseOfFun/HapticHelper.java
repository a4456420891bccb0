/*
 * Turns an event string into device vibration by choosing among a primitive composition, an
 * amplitude waveform and a legacy on/off pattern, based on API level and hardware. The playback
 * and stop entry points only post work to the activity's UI thread. There, the execute methods
 * resolve the vibrator, parse and time-sort the events, and dispatch to one path. The vibrator
 * lookup is cached in static fields shared by every path, and is retried only while no activity
 * exists. Public calls catch Throwable and log it, so a failure leaves the device silent instead
 * of throwing to the caller.
 */
package com.tornevex.HouseOfFun;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Plays haptic events on Android.
 *
 * Events are passed as a single string:
 *   "type:time:duration:intensity:sharpness;..."
 *   type: 0 = transient, 1 = continuous
 *   time/duration are in seconds; intensity/sharpness are 0..1
 *
 * Playback:
 *   - All-transient sequences on API 30+ devices supporting the click and tick
 *     primitives are played via VibrationEffect.Composition.
 *   - Everything else is played as a timed waveform on API 26+ (with amplitudes
 *     when the device has amplitude control), or as a legacy long-pattern
 *     vibrate() below API 26.
 * An empty or unparsable sequence falls back to a single short buzz.
 */
public class HapticHelper
{
    private static final String TAG = "HapticHelper";

    /**
     * Fixed on-time in ms for the default buzz and for every transient event in the waveform and
     * legacy patterns.
     */
    private static final long TRANSIENT_MS = 20; // short ~20ms transient approximation

    /**
     * Becomes true once a context was reached and the lookup was tried, even if it produced null,
     * so a missing vibrator service is not queried again.
     */
    private static boolean   s_vibratorResolved = false;
    private static Vibrator  s_vibrator         = null;

    // ============================================================
    // Support queries
    // ============================================================

    public static boolean isSupported()
    {
        boolean bReturnVal = false;

        try
        {
            Vibrator pVibe = getVibrator();
            // Resolves and caches the vibrator as a side effect; returns false when no activity
            // exists yet, leaving the cache unresolved for a later retry.
            bReturnVal = (pVibe != null && pVibe.hasVibrator());
        }
        catch (Throwable t)
        {
            LogH.i(TAG, "isSupported failed: " + t);
        }

        return bReturnVal;
    }

    public static boolean isRichHapticsSupported()
    {
        try
        {
            // This is the same check that decides whether an all-transient sequence is played as a
            // composition.
            return supportsPrimitiveComposition(getVibrator());
        }
        catch (Throwable t)
        {
            LogH.i(TAG, "isRichHapticsSupported failed: " + t);
            return false;
        }
    }

    // ============================================================
    // Playback
    // ============================================================

    public static void playDefault()
    {
        final Activity pHOFActivity = HOFActivity.GetHOFActivity();

        // With no activity there is nothing to post to, so the request is dropped without
        // vibrating.
        if (pHOFActivity == null)
            return;

        // The buzz runs later on the UI thread, so this method returns before any vibration
        // starts.
        pHOFActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                executePlayDefault();
            }
        });
    }

    public static void playSequence(final String anEventString)
    {
        final Activity pHOFActivity = HOFActivity.GetHOFActivity();

        if (pHOFActivity == null)
            return;

        // The final parameter lets the Runnable capture it, so parsing also happens on the UI
        // thread rather than the caller's thread.
        pHOFActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                executePlaySequence(anEventString);
            }
        });
    }

    public static void stop()
    {
        final Activity pHOFActivity = HOFActivity.GetHOFActivity();

        if (pHOFActivity == null)
            return;

        pHOFActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Vibrator pVibe = getVibrator();

                    // Cancel stops whatever waveform, pattern or composition is currently playing.
                    if (pVibe != null)
                        pVibe.cancel();
                }
                catch (Throwable t)
                {
                    LogH.i(TAG, "stop failed: " + t);
                }
            }
        });
    }

    // ============================================================
    // Execution
    // ============================================================

    private static void executePlayDefault()
    {
        try
        {
            Vibrator pVibe = getVibrator();

            // A device with no vibrator returns silently and does not fall back to the default
            // buzz.
            if (pVibe == null || !pVibe.hasVibrator())
                return;

            // createOneShot needs API 26; older devices use the deprecated duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                pVibe.vibrate(VibrationEffect.createOneShot(TRANSIENT_MS, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                legacyVibrate(pVibe, TRANSIENT_MS);
        }
        catch (Throwable t)
        {
            LogH.i(TAG, "playDefault failed: " + t);
        }
    }

    private static void executePlaySequence(String anEventString)
    {
        try
        {
            Vibrator pVibe = getVibrator();

            if (pVibe == null || !pVibe.hasVibrator())
                return;

            List<Event> events = parse(anEventString);

            // Empty covers a null or empty string and also strings whose records were all skipped,
            // so any such input still gives one short buzz.
            if (events.isEmpty())
            {
                executePlayDefault();
                return;
            }

            // Every path measures gaps from the previous event, so events must be in start order.
            // Collections.sort is stable, so events with equal times keep their order from the
            // string.
            Collections.sort(events, new Comparator<Event>()
            {
                public int compare(Event a, Event b)
                {
                    return Float.compare(a.time, b.time);
                }
            });

            // A single event whose type is not 0 sends the whole sequence to the waveform or
            // legacy path.
            if (allTransient(events) && supportsPrimitiveComposition(pVibe))
                playComposition(pVibe, events);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                playWaveform(pVibe, events);
            else
                playLegacy(pVibe, events);
        }
        catch (Throwable t)
        {
            LogH.i(TAG, "playSequence failed: " + t);
        }
    }

    // ------------------------------------------------------------
    // Playback: composition (transient-only sequences, API 30+)
    // ------------------------------------------------------------

    private static void playComposition(Vibrator pVibe, List<Event> events)
    {
        VibrationEffect.Composition composition = VibrationEffect.startComposition();

        // Delays count from the previous event's start, not its end; for example, events at 0.10 s
        // and 0.25 s get delays of 100 ms and 150 ms.
        float lastTime = 0.0f;

        for (Event event : events)
        {
            int nDelayMs = Math.max(0, Math.round((event.time - lastTime) * 1000.0f));
            lastTime = event.time;

            // A sharpness of 0.5 or above picks click, and anything lower picks tick; the scale is
            // the intensity clamped to 0..1.
            int nPrimitive = (event.sharpness >= 0.5f)
                    ? VibrationEffect.Composition.PRIMITIVE_CLICK
                    : VibrationEffect.Composition.PRIMITIVE_TICK;

            composition.addPrimitive(nPrimitive, clamp01(event.intensity), nDelayMs);
        }

        pVibe.vibrate(composition.compose());
    }

    // ------------------------------------------------------------
    // Playback: timed amplitude waveform (API 26+)
    // ------------------------------------------------------------

    private static void playWaveform(Vibrator pVibe, List<Event> events)
    {
        List<Long>    timings    = new ArrayList<Long>();
        List<Integer> amplitudes = new ArrayList<Integer>();

        // End in ms of the previous on segment; each off gap is measured from it so the events lie
        // on one timeline.
        long lastOnEndMs = 0;

        for (Event event : events)
        {
            long nOnMs = (long)Math.max(0.0f, event.time * 1000.0f);
            // Example: transients at 0 s and 0.05 s give off 0, on 20, end 20, then off 30, on 20.
            // An event starting before the previous one ends gets a zero gap and plays right after
            // it.
            long nOffMs = Math.max(0, nOnMs - lastOnEndMs);

            // Only type 1 uses its duration, floored at 1 ms; any other type value gets
            // TRANSIENT_MS.
            long nDurMs = (event.type == 1)
                    ? (long)Math.max(1.0f, event.duration * 1000.0f)
                    : TRANSIENT_MS;

            // Each event adds a zero-amplitude off segment and then an on segment, so both lists
            // stay the same length and the waveform starts with a wait.
            timings.add(nOffMs);
            amplitudes.add(0);

            timings.add(nDurMs);
            // amplitudeFor never returns 0, so an intensity of 0 still vibrates faintly instead of
            // reading as an off segment.
            amplitudes.add(amplitudeFor(event.intensity));

            lastOnEndMs = nOnMs + nDurMs;
        }

        long[] pTimings = new long[timings.size()];
        int[]  pAmps    = new int[amplitudes.size()];

        for (int ii = 0; ii < pTimings.length; ++ii)
        {
            pTimings[ii] = timings.get(ii);
            pAmps[ii]    = amplitudes.get(ii);
        }

        // Without amplitude control, the timings-only waveform alternates off and on from the same
        // array, so intensities are dropped but timing is kept; -1 means play once without
        // repeating.
        if (pVibe.hasAmplitudeControl())
            pVibe.vibrate(VibrationEffect.createWaveform(pTimings, pAmps, -1));
        else
            pVibe.vibrate(VibrationEffect.createWaveform(pTimings, -1));
    }

    // ------------------------------------------------------------
    // Playback: legacy long-pattern (API < 26)
    // ------------------------------------------------------------

    @SuppressWarnings("deprecation")
    private static void playLegacy(Vibrator pVibe, List<Event> events)
    {
        // Pattern alternates wait/vibrate durations, starting with a wait.
        List<Long> pattern = new ArrayList<Long>();

        long lastOnEndMs = 0;

        for (Event event : events)
        {
            long nOnMs = (long)Math.max(0.0f, event.time * 1000.0f);
            // Same timeline as playWaveform: sorted events, gaps clamped to zero, transients
            // lasting TRANSIENT_MS.
            long nOffMs = Math.max(0, nOnMs - lastOnEndMs);

            long nDurMs = (event.type == 1)
                    ? (long)Math.max(1.0f, event.duration * 1000.0f)
                    : TRANSIENT_MS;

            pattern.add(nOffMs);
            pattern.add(nDurMs);

            lastOnEndMs = nOnMs + nDurMs;
        }

        long[] pPattern = new long[pattern.size()];

        for (int ii = 0; ii < pPattern.length; ++ii)
            pPattern[ii] = pattern.get(ii);

        // A repeat index of -1 plays the pattern once.
        pVibe.vibrate(pPattern, -1);
    }

    @SuppressWarnings("deprecation")
    private static void legacyVibrate(Vibrator pVibe, long millis)
    {
        pVibe.vibrate(millis);
    }

    // ============================================================
    // Helpers
    // ============================================================

    private static Vibrator getVibrator()
    {
        // The cached value may be null when an earlier lookup ran and failed.
        if (s_vibratorResolved)
            return s_vibrator;

        // Set before the lookup so that the exception path also counts as resolved.
        s_vibratorResolved = true;

        Context pContext = HOFActivity.GetHOFActivity();

        if (pContext == null)
        {
            // Activity not ready yet; leave unresolved so a later call can retry.
            s_vibratorResolved = false;
            return null;
        }

        try
        {
            // API 31 and up get the default vibrator through VibratorManager; earlier releases use
            // VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                VibratorManager pVibeManager = (VibratorManager)pContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);

                if (pVibeManager != null)
                    s_vibrator = pVibeManager.getDefaultVibrator();
            }
            else
            {
                @SuppressWarnings("deprecation")
                Vibrator pVibe = (Vibrator)pContext.getSystemService(Context.VIBRATOR_SERVICE);
                s_vibrator = pVibe;
            }
        }
        catch (Throwable t)
        {
            LogH.i(TAG, "getVibrator failed: " + t);
            s_vibrator = null;
        }

        return s_vibrator;
    }

    private static boolean allTransient(List<Event> events)
    {
        for (Event event : events)
        {
            if (event.type != 0)
                return false;
        }

        return true;
    }

    private static boolean supportsPrimitiveComposition(Vibrator pVibe)
    {
        // The API 30 check comes first because areAllPrimitivesSupported does not exist on earlier
        // releases.
        if (pVibe == null || !pVibe.hasVibrator() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;

        return pVibe.areAllPrimitivesSupported(
                VibrationEffect.Composition.PRIMITIVE_CLICK,
                VibrationEffect.Composition.PRIMITIVE_TICK);
    }

    private static int amplitudeFor(float intensity)
    {
        // Maps 0..1 onto Android's 1..255 amplitude range; for example, 0.5 gives round(127.5) =
        // 128, and 0 gives 0, which is raised to 1.
        int nAmp = Math.round(clamp01(intensity) * 255.0f);

        if (nAmp < 1)
            nAmp = 1;

        if (nAmp > 255)
            nAmp = 255;

        return nAmp;
    }

    private static List<Event> parse(String anEventString)
    {
        List<Event> events = new ArrayList<Event>();

        if (anEventString == null || anEventString.isEmpty())
            return events;

        // Empty records produced by adjacent semicolons survive the split and are skipped below.
        String[] records = anEventString.split(";");

        for (String record : records)
        {
            if (record.isEmpty())
                continue;

            String[] fields = record.split(":");

            // Records with fewer than five fields are skipped without logging; fields after the
            // fifth are ignored.
            if (fields.length < 5)
                continue;

            try
            {
                Event event = new Event();

                // A bad number skips only this record and logs it; the other records still play.
                event.type      = Integer.parseInt(fields[0].trim());
                event.time      = Float.parseFloat(fields[1].trim());
                event.duration  = Float.parseFloat(fields[2].trim());
                event.intensity = Float.parseFloat(fields[3].trim());
                event.sharpness = Float.parseFloat(fields[4].trim());

                events.add(event);
            }
            catch (NumberFormatException pException)
            {
                LogH.i(TAG, "parse skip malformed event: " + record);
            }
        }

        return events;
    }

    private static float clamp01(float value)
    {
        if (value < 0.0f) return 0.0f;
        if (value > 1.0f) return 1.0f;
        return value;
    }

    /**
     * Holds one parsed record. Its values are stored without range checks; clamping and flooring
     * happen at playback.
     */
    private static class Event
    {
        int   type;       // 0 = transient, 1 = continuous
        float time;       // seconds
        float duration;   // seconds
        float intensity;  // 0..1
        float sharpness;  // 0..1
    }
}
