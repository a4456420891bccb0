/*
 * create() makes one shared instance and Get() returns it, or null until create() has run.
 * update() records a timestamped native FPS reading into a list that two threads share. The Timer
 * thread calls sendLog() every second; it wraps a snapshot of that list with the game name and
 * device UDID and writes it to logcat. onResume() starts the timer only when none is running, and
 * onPause() cancels and clears it. Samples added while paused wait in the list until the next
 * resume.
 */
package com.tornevex.HouseOfFun;

import android.os.Build;
import android.util.Log;

import com.tornevex.HouseOfFun.Jni.JniCommon;

import io.sentry.android.core.SentryLogcatAdapter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buffers FPS samples from update() and, while the timer runs, logs them in one batch per second
 * under "MelravoFPS".
 */
public class AutomationHelper
{
    private static AutomationHelper s_autoHelper;
    private static String FPS_TAG = "MelravoFPS";

    /**
     * Copy-on-write, because update() adds from the caller's thread while sendLog() copies and
     * removes on the Timer thread.
     */
    private CopyOnWriteArrayList<JSONObject> fpsSamples = new CopyOnWriteArrayList<>();

    private Timer timer = null;

    public static AutomationHelper Get()
    {
        return s_autoHelper;
    }

    public static void create()
    {
        // A later call keeps the existing instance.
        if (s_autoHelper == null)
            s_autoHelper = new AutomationHelper();
    }

    public void createTimer()
    {
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                sendLog();
            }
        };

        // Delay 0 and period 1000 ms, so the first batch goes out immediately and the rest follow
        // once a second.
        timer.schedule(timerTask, 0, 1000);
    }

    public void update()
    {
        try
        {
            JSONObject sample = new JSONObject();
            sample.put("time", getTime());
            // The (int) cast drops any fraction, so a reading of 59.8 is stored as 59.
            sample.put("fps", (int) JniCommon.nativeGetFps());

            fpsSamples.add(sample);

        }
        catch (Exception e)
        {
            SentryLogcatAdapter.e("Error AutoHelper update", e.toString());
        }
    }

    public void onResume()
    {
        if (timer == null)
            createTimer();
    }

    public void onPause()
    {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so clearing the field lets onResume
            // build a new one.
            timer = null;
        }
    }

    public String getTime()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return Instant.now().toString();
        else
            return "";
    }

    public void sendLog()
    {
        // With nothing buffered, no log line is written.
        if (fpsSamples.size() == 0)
            return;

        try
         {
            JSONObject metrics = new JSONObject();
            metrics.put("game", "HouseOfFun");
            metrics.put("udid", Utility.GetDeviceUDID());
            List<JSONObject> sent = new ArrayList<>(fpsSamples);
            metrics.put("fps", new JSONArray(sent));

             Log.i(FPS_TAG, "\"metrics\":" + metrics.toString());
             // Only the samples logged are dropped; one added meanwhile waits for the next batch.
             fpsSamples.removeAll(sent);
         }
         catch (Exception e)
         {
             SentryLogcatAdapter.e("Error AutoHelper Log", e.toString());
         }
    }
}
