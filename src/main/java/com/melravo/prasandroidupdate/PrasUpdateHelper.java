/*
 * Wraps the update SDK client so callers can check for, preload and apply an app update and get
 * results through simple listeners. Init must run first to create the client; each operation
 * checks for it and, if it is missing, reports failure straight away. Results otherwise arrive
 * through the SDK's response handler, which reads fields from the returned Bundle and forwards
 * them to the listener. Exceptions thrown while starting an operation are logged and reported as
 * failure.
 */
package com.melravo.prasandroidupdate;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.melravo.pras.sdk.update.IPrasUpdateSDK;
import com.melravo.pras.sdk.update.PrasUpdateSDK;

import io.sentry.android.core.SentryLogcatAdapter;

/*
 * PrasUpdateHelper:
 * 1. Use CheckAppUpdate() to see if an app update is available from PRAS
 * 2. Use PreloadAppUpdate() to preload the app update
 * 3. Use PerformAppUpdate() to perform the app update
 */
public class PrasUpdateHelper {
    public static final int RESULT_OK = 0;
    /**
     * Result code that this helper reports on its own when the client is missing or starting an
     * operation throws.
     */
    public static final int RESULT_ERROR = 6;

    private static final String TAG = "PrasUpdateHelper";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final String UPDATE_AVAILABLE_KEY = "UPDATE_AVAILABLE";
    private static final String APP_UPDATE_VERSION_NAME_KEY = "APP_UPDATE_VERSION_NAME";
    private static final String APP_UPDATE_VERSION_CODE_KEY = "APP_UPDATE_VERSION_CODE";

    /**
     * Off by default; only logDebug reads it, and error logging ignores it.
     */
    private boolean mDebugLog = false;

    /**
     * Null until Init runs, which is what IsReady and every operation's guard test.
     */
    private IPrasUpdateSDK mUpdateSDK = null;
    private Context mContext = null;
    private String m_envName = null;


    public PrasUpdateHelper(Context context) {
        mContext = context;
    }

    public void EnableDebugLog() {
        mDebugLog = true;
    }

    public void Init(String envName) {
        // A new client is created only on first use or when the name changes, so Init("a") twice
        // keeps one client while a later Init("b") replaces it.
        if (mUpdateSDK == null || !envName.equals(m_envName)) {
            m_envName = envName;
            mUpdateSDK = PrasUpdateSDK.create(mContext, envName);
        }
    }

    public boolean IsReady() {
        return mUpdateSDK != null;
    }

    public void CheckAppUpdate(final OnCheckAppUpdateListener listener) {
        // Without a client the listener gets false at once and no SDK call is made.
        if (mUpdateSDK == null) {
            logError("Pras Update SDK was not initialized");
            if (listener != null) {
                listener.onCheckUpdateFinished(false);
            }
            return;
        }
        try {
            mUpdateSDK.checkAppUpdate(new PrasUpdateSDK.ResponseHandler() {
                @Override
                public void onResponse(Bundle bundle) {
                    int responseCode = bundle.getInt(RESPONSE_CODE); // TODO: make use of it

                    // Bundle.getInt gives 0 for an absent key, so a reply without this field means
                    // no update.
                    int updateAvailable = bundle.getInt(UPDATE_AVAILABLE_KEY);
                    String ver_name = bundle.getString(APP_UPDATE_VERSION_NAME_KEY);
                    int ver_code = bundle.getInt(APP_UPDATE_VERSION_CODE_KEY);

                    String debugMsg = "";
                    debugMsg += (UPDATE_AVAILABLE_KEY + " : " + updateAvailable);
                    debugMsg += ("\n" + APP_UPDATE_VERSION_NAME_KEY + " : " + ver_name);
                    debugMsg += ("\n" + APP_UPDATE_VERSION_CODE_KEY + " : " + ver_code);
                    logDebug(debugMsg);

                    if (listener != null) {
                        // Any nonzero value counts as available, so 1 gives true and 0 gives
                        // false.
                        listener.onCheckUpdateFinished(updateAvailable != 0);
                    }
                }
            });

        } catch (Exception e) {
            logError("CheckAppUpdate exception: " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onCheckUpdateFinished(false);
            }
        }

    }


    public void PreloadAppUpdate(final OnUpdateOperationListener listener) {
        if (mUpdateSDK == null) {
            logError("Pras Update SDK was not initialized");
            if (listener != null) {
                listener.onUpdateOperationFinished(RESULT_ERROR);
            }
            return;
        }
        try {
            mUpdateSDK.preloadUpdate(new PrasUpdateSDK.ResponseHandler() {
                @Override
                public void onResponse(Bundle bundle) {
                    // The SDK's code is passed through unchanged; an absent key yields 0, the same
                    // value as RESULT_OK.
                    int responseCode = bundle.getInt(RESPONSE_CODE);
                    logDebug("PreloadAppUpdate callback : responseCode = " + responseCode);

                    if (listener != null) {
                        listener.onUpdateOperationFinished(responseCode);
                    }
                }
            });
        } catch (Exception e) {
            logError("PreloadAppUpdate exception: " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onUpdateOperationFinished(RESULT_ERROR);
            }
        }
    }


    /**
     * The force flag is handed unchanged to the SDK's performUpdate; this class does not inspect
     * it.
     */
    public void PerformAppUpdate(final OnUpdateOperationListener listener, boolean force) {
        if (mUpdateSDK == null) {
            logError("Pras Update SDK was not initialized");
            if (listener != null) {
                listener.onUpdateOperationFinished(RESULT_ERROR);
            }
            return;
        }
        try {
            mUpdateSDK.performUpdate(new PrasUpdateSDK.ResponseHandler() {
                @Override
                public void onResponse(Bundle bundle) {
                    int responseCode = bundle.getInt(RESPONSE_CODE);
                    logDebug("PerformAppUpdate callback : responseCode = " + responseCode);

                    if (listener != null) {
                        listener.onUpdateOperationFinished(responseCode);
                    }
                }
            }, force);
        } catch (Exception e) {
            logError("PerformAppUpdate exception: " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onUpdateOperationFinished(RESULT_ERROR);
            }
        }
    }

    /**
     * Writes to logcat only after EnableDebugLog has been called.
     */
    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /**
     * Runs regardless of the debug flag and adds a fixed prefix, so every error line starts with
     * "Pras Update SDK error: ".
     */
    private void logError(String errorMessage) {
        SentryLogcatAdapter.e(TAG, "Pras Update SDK error: " + errorMessage);
    }

    /**
     * Receives the check result, with false also used when the client is missing or starting the
     * check throws.
     */
    public interface OnCheckAppUpdateListener {
        void onCheckUpdateFinished(boolean isUpdateAvailable);
    }

    /**
     * Receives either the SDK's response code or RESULT_ERROR from this helper's own failure
     * paths.
     */
    public interface OnUpdateOperationListener {
        void onUpdateOperationFinished(int resultCode);
    }
}
