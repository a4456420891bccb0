/*
 * Obtains the device's Firebase Cloud Messaging token and keeps it in private preferences, tagged
 * with the app version code. Start reuses a stored token when the version still matches. Otherwise
 * registerInBackground requests a new one and retries failures on a shared single-thread
 * scheduler, with exponential backoff and random jitter. A received token is passed to native code
 * and to AppsFlyer uninstall tracking before it is saved.
 */
package com.tornevex.HouseOfFun;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tornevex.HouseOfFun.Jni.JniCommon;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FCMRegistrator {		

    public static final String PROPERTY_REG_ID = "fcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "fcm_app_version_code";
    
    public static final String PROPERTY_PREF_NAME = "HOF_FCM_PREF";
    private static final String TAG = "FCM";
        
    private String fcm_token = null;

	private Context context = null;
	private Activity activity = null;
    
    private static FCMRegistrator s_registrator;
    /**
     * A single static scheduler thread runs every delayed retry.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private static final int MAX_RETRIES = 5;
    private static final int BACKOFF_INTERVAL_MS = 3000; //  3 sec
    /**
     * Counts failed fetches on this instance. Only incremented, so the retry limit applies across
     * the object's lifetime.
     */
    private int tries = 0;
    private Random random = new Random();

	FCMRegistrator(Activity activity) {		
		this.activity = activity;
		// The application context is used for version lookups and AppsFlyer; preferences go
		// through the activity (see getFCMPreferences).
		this.context = activity.getApplicationContext();
	}
    
    static FCMRegistrator Get(final Activity activity)
    {
        // Only the first call's activity is kept; later calls return the same instance whatever
        // activity they pass.
        if( s_registrator == null )
        {
            s_registrator = new FCMRegistrator(activity); 
        }
        return s_registrator;
    }
    
    public void Start() {
		fcm_token = getRegistrationId(context);
		// getRegistrationId returns an empty string, never null, for a token that is missing or
		// was saved under another version.
		if (fcm_token.isEmpty()) {		    
		    registerInBackground();
		} else {
			Log.d(TAG, "Nothing changed. Do not need to obtain FCM token");
			Log.d(TAG, "Current Device's FCM token is: " + fcm_token);
		}			
    }
        
    private void registerInBackground() {
    	/** fetch the FCM token, retrying with exponential backoff on failure */        		
		FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (!task.isSuccessful()) {
						SentryLogcatAdapter.w(TAG, "Fetching FCM registration token failed", task.getException());
						Runnable retryWithBackoffTask = new Runnable() {
						    @Override
						    public void run() {
						        registerInBackground();
						    }
						};
						
						tries++;
						// After MAX_RETRIES retries this stops; the next start asks again.
						if (tries > MAX_RETRIES) {
							return;
						}
						// The delay is 2^tries × 3000 ms plus 0–2999 ms of jitter. For example,
						// the first retry (tries=1) waits 6000–8999 ms and the fifth (tries=5)
						// waits 96000–98999 ms.
						long retryDelay = (long)(Math.pow(2, tries) * BACKOFF_INTERVAL_MS + random.nextInt(BACKOFF_INTERVAL_MS));
						Log.d(TAG, "Retry through " + ((double) retryDelay / 1000) + " seconds");
						// Runs registerInBackground on the worker thread, which starts a fresh
						// getToken request.
						worker.schedule(retryWithBackoffTask, retryDelay, TimeUnit.MILLISECONDS);
						return;
					}
					
					// Get Token
					String token = task.getResult();
					
					// Log
					Log.d(TAG, "########################################");
					Log.d(TAG, "Current FCM token is: " + token);
					Log.d(TAG, "########################################");
										
					// Update apps flyer uninstall tracking
					JniCommon.nativeGetDeviceToken(token);
			    	AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
					
					// Store states	
					final SharedPreferences preferences = getFCMPreferences(context);
					SharedPreferences.Editor editor = preferences.edit();
					// Token and version are saved together, so getRegistrationId can later drop
					// the token after an app update.
					editor.putString(PROPERTY_REG_ID, token);
					editor.commit();
	
					int currentVersion = getAppVersion(context);
					// The same editor is reused, and the second commit writes the version code.
					editor.putInt(PROPERTY_APP_VERSION, currentVersion);
					editor.commit();
				}
		});
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A version of 0 is returned when the package cannot be found.
            return 0;
        }
    }    
    
    /**
     * Gets the stored FCM token for the application, if there is one.
     * <p>
     * If result is empty, the token has to be fetched again.
     * <p>
     * The stored token is discarded if the app version has changed.
     */    
    private String getRegistrationId(Context context) {
        final SharedPreferences preferences = getFCMPreferences(context);
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.d(TAG, "FCM token not found.");
            return "";
        }
        
        if (registrationId.isEmpty() == false) {
        	// Check if app was updated; if so, we must clear the registration ID
            // since the existing token may not work with new app version.
            int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.d(TAG, "App version changed. currentVersion = " + currentVersion);
                SharedPreferences.Editor editor = preferences.edit();
    			// The token is also blanked in storage, so the next start fetches again even if
    			// this fetch fails.
    			editor.putString(PROPERTY_REG_ID, "");
    			editor.commit();
                return "";
            }
        }
        
        return registrationId;
    }
    
    private SharedPreferences getFCMPreferences(Context context) {
		// Opened through the activity. HOF_FCM_PREF is a separate file from the HOFActivity
		// preferences used for notifications.
		return activity.getSharedPreferences(PROPERTY_PREF_NAME, Context.MODE_PRIVATE);
    }
}
