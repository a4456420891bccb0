/*
 * Handles Amazon Device Messaging callbacks in the foreground style. A new registration id goes to
 * native code, and a message is passed to FCMNotificationHelper after the stored notification
 * preference is reloaded. A SERVICE_NOT_AVAILABLE registration error is retried a limited number
 * of times on a shared single-thread scheduler with growing delays. The notification flag is kept
 * both in a static field and in the "HOFActivity" preferences file.
 */
package com.tornevex.HouseOfFun;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.AnanasApplication;
import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.tornevex.HouseOfFun.Jni.JniCommon;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HOFADMMessageHandler extends ADMMessageHandlerBase{
    public static ADM s_ADM = null;
    private String TAG = "ADM";
    private Random random = new Random();
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static and only ever incremented, so the retry limit counts across all handler instances in
     * the process.
     */
    private static int tries = 0;
    private static final int BACKOFF_INTERVAL_MS = 3000;
    public static final String PROPERTY_NOTIFICATION_STATUS = "hof_notification_status";

    static private final int MAX_RETRIES = 5;
    static private boolean sNotificationEnabled = true;
    static private final String YOUR_WEBSERVER_URL = null;

    public HOFADMMessageHandler() {
        super(YOUR_WEBSERVER_URL);
    }

    public HOFADMMessageHandler(String className) {
        super(className);
    }

    /**
     * Written with commit(), so the value is on disk when this returns; onMessage and
     * GetNotificationStatus read it back, defaulting to true.
     */
    public static void SetNotificationStatus(boolean notificationEnabled, Context context)
    {
        sNotificationEnabled = notificationEnabled;
        final SharedPreferences pref = context.getSharedPreferences("HOFActivity", MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PROPERTY_NOTIFICATION_STATUS, sNotificationEnabled);
        editor.commit();
    }

    public  static boolean GetNotificationStatus(Context context) {
        final SharedPreferences pref = AnanasApplication.getAnanasAppContext().getSharedPreferences("HOFActivity", MODE_PRIVATE);
        return pref.getBoolean(PROPERTY_NOTIFICATION_STATUS, true);
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        Log.i(TAG, "onRegistered = "+newRegistrationId);
        JniCommon.nativeGetDeviceToken(newRegistrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        Log.i(TAG, "onUnregistered = "+registrationId);
    }

    @Override
    protected void onRegistrationError(String errorId) {
        Log.i(TAG, "onRegistrationError = "+errorId);

        // Only this error id is retried; any other error is just logged.
        if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
            // For example, the first retry waits 2^1*3000 = 6000 ms plus 0–2999 ms of jitter, and
            // the fifth waits 96,000 ms plus jitter.
            if (tries < MAX_RETRIES) {
                final Runnable runnable = new Runnable() {
                    public void run() {
                        // The retry does nothing if s_ADM was never assigned.
                        if (s_ADM!=null) s_ADM.startRegister();
                    }
                };

                tries++;

                // exponential backoff plus random jitter
                final long backoff = (long) (Math.pow(2, tries) * BACKOFF_INTERVAL_MS + random.nextInt(BACKOFF_INTERVAL_MS));
                Log.d(TAG, "Retry through " + backoff / 1000.0 + " seconds");
                worker.schedule(runnable, backoff,
                        TimeUnit.MILLISECONDS);
            }
            else
            {
                Log.d(TAG, "We tried " + tries + " times. Error:" + errorId );
            }

        }
        else
        {
            Log.d(TAG, "We tried " + tries + " times. Error:" + errorId );
        }
    }


    @Override
    protected void onMessage(Intent intent) {
        final SharedPreferences pref = AnanasApplication.getAnanasAppContext().getSharedPreferences("HOFActivity", MODE_PRIVATE);
        // Refreshes the static flag from preferences, since this handler may run before any
        // SetNotificationStatus call in this process.
        sNotificationEnabled = pref.getBoolean(PROPERTY_NOTIFICATION_STATUS, true);


        final FCMNotificationHelper helper = FCMNotificationHelper.Get();
        helper.ProcessNotification(intent.getExtras());


    }

}
