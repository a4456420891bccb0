// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), which no registry serves.
// The app's receiver for ADM's REGISTRATION and RECEIVE intents. It passes each one on: to the
// job handler when one is registered (Android O and later, where background services cannot be
// started freely), otherwise to the legacy handler service. As ADM does, the job handler gets
// the app's messages one at a time, in order, on one worker thread.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ADMMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "ADMMessageReceiver";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Class<? extends ADMMessageHandlerBase> mHandlerClass;
    private Class<? extends ADMMessageHandlerJobBase> mJobServiceClass = null;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        mHandlerClass = handlerClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobServiceClass, int jobId) {
        mJobServiceClass = jobServiceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ADM.ACTION_REGISTRATION.equals(action) && !ADM.ACTION_RECEIVE.equals(action)) {
            Log.w(TAG, "Ignoring intent with action " + action);
            return;
        }

        if (mJobServiceClass != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runJobHandler(context.getApplicationContext(), intent);
        } else {
            Intent service = new Intent(intent);
            service.setClass(context, mHandlerClass);
            context.startService(service);
        }
    }

    private void runJobHandler(final Context context, final Intent intent) {
        final ADMMessageHandlerJobBase handler;
        try {
            handler = mJobServiceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot create " + mJobServiceClass.getName() + ": " + e);
            return;
        }

        // The broadcast stays open until the handler is done.
        final PendingResult pendingResult = goAsync();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.handleIntent(context, intent);
                } finally {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }
        });
    }
}
