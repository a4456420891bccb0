/*
 * Job-based ADM handler, registered only when the newer ADM classes are present. A message's
 * extras go to FCMNotificationHelper, and a new registration id is forwarded to native code.
 * Registration errors are only reported through the Sentry logcat adapter.
 */
package com.tornevex.HouseOfFun;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.tornevex.HouseOfFun.Jni.JniCommon;

import io.sentry.android.core.SentryLogcatAdapter;

public class HOFADMMessageHandlerBackground extends ADMMessageHandlerJobBase {
    private static final String TAG = "HOFADMMessageHandlerBackground";

    public HOFADMMessageHandlerBackground() {
          Log.i(TAG, "HOFADMMessageHandlerBackground:HOFADMMessageHandlerBackground");

    }

    protected void onMessage(Context context, Intent intent) {
          Log.i(TAG, "HOFADMMessageHandlerBackground:onMessage");

        FCMNotificationHelper helper = FCMNotificationHelper.Get();
        helper.ProcessNotification(intent.getExtras());
    }

    protected void onRegistrationError(Context context, String errorId) {
        SentryLogcatAdapter.e(TAG, "HOFADMMessageHandlerBackground:onRegistrationError "+ errorId);

    }

    protected void onRegistered(Context context, String newRegistrationId) {
          Log.i(TAG, "HOFADMMessageHandlerBackground:onRegistered");
          Log.i(TAG, newRegistrationId);

        Log.i("ADM", "onRegistered = " + newRegistrationId);
        // Guarded so that a native method that is not available is logged through Sentry instead
        // of crashing the background job.
        try {
            JniCommon.nativeGetDeviceToken(newRegistrationId);
        }
        catch (UnsatisfiedLinkError e)
        {
            SentryLogcatAdapter.e(TAG, "java.lang.UnsatisfiedLinkError: "+ e.getMessage());
        }
    }

    protected void onUnregistered(Context context, String registrationId) {
          Log.i(TAG, "HOFADMMessageHandlerBackground:onUnregistered");

    }
}
