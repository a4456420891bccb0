// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), which no registry serves.
// The job-based handler (ADM v2). ADMMessageReceiver hands each REGISTRATION or RECEIVE intent to
// it directly, off the main thread, and it routes the intent to the callback it names. This
// stand-in schedules no JobScheduler jobs, so a job the system starts has no work to do.
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class ADMMessageHandlerJobBase extends JobService {

    private static final String TAG = "ADMMessageHandlerJobBase";

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistrationError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    final void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (ADM.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (ADM.ACTION_REGISTRATION.equals(action)) {
            if (intent.hasExtra(ADM.EXTRA_ERROR)) {
                onRegistrationError(context, intent.getStringExtra(ADM.EXTRA_ERROR));
            } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
                onUnregistered(context, intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
            } else {
                onRegistered(context, intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
            }
        } else {
            Log.w(TAG, "Ignoring intent with action " + action);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
