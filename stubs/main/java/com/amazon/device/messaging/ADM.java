// Stand-in for Amazon Device Messaging (com.amazon.device.messaging, amazon-device-messaging.jar),
// which no registry serves. There is no ADM server here: startRegister makes the registration id
// on the device, keeps it, and delivers it the way ADM does, as a REGISTRATION intent to the app's
// ADMMessageReceiver, which hands it to the app's handler (onRegistered). Messages reach the
// handlers the same way, as RECEIVE intents sent to that receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String TAG = "ADM";
    private static final String PREFS_NAME = "com.amazon.device.messaging";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The id from the last registration, or null if this app has not registered yet. */
    public String getRegistrationId() {
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    /** Registers this app; the result arrives later as a REGISTRATION intent to its receiver. */
    public void startRegister() {
        String registrationId = getRegistrationId();
        if (registrationId == null) {
            registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        Log.i(TAG, "startRegister: delivering registration " + registrationId);

        Intent registration = new Intent(ACTION_REGISTRATION);
        registration.setPackage(mContext.getPackageName());
        registration.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        mContext.sendBroadcast(registration);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
