/*
 * Looks up the user's age status on a background thread and turns it into a boolean verification
 * result. The status comes from the app store's age signal content provider, or is simulated in
 * test mode. checkAgeVerification picks the path: positive modes use the test tables, and
 * otherwise checkProviderAvailable gates a ContentResolver.call whose bundle is read for
 * userStatus and ageLower. evaluateVerification maps the status string to the result. Whatever
 * happens, the finally block passes a "Status=..." string to native code and then invokes the
 * callback.
 */
package com.tornevex.HouseOfFun.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tornevex.HouseOfFun.Jni.JniCommon;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Queries the Samsung Apps age signal provider to check the user's age status.
 *
 * Usage: SamsungAgeVerificationHelper.checkAgeVerification(context, mode, callback);
 */
public class SamsungAgeVerificationHelper {

    private static final String AUTHORITY = "com.sec.android.app.samsungapps.provider.ASAA";
    private static final String QUERY_SETTINGS = "settings";
    private static final String METHOD_GET_AGE_SIGNAL_RESULT = "getAgeSignalResult";
    private static final String KEY_RESULT_USER_STATUS = "userStatus";
    private static final String KEY_RESULT_AGE_LOWER = "ageLower";
    private static final String TAG = "SamsungAgeHelper";

    // Content Provider URI
    private static final String URI_SETTINGS = "content://" + AUTHORITY + "/" + QUERY_SETTINGS;

    public interface Callback {
        /**
         * @param isVerified false if the user status is supervised or UNKNOWN, true otherwise
         */
        void onResult(boolean isVerified);
    }

    /**
     * Check Samsung age verification status via Content Provider.
     * Runs asynchronously and calls callback on completion.
     *
     * @param context The application context
     * @param mode Test mode option; values above 0 simulate a status instead of querying the provider
     * @param callback Result callback - called with the verification result
     */
    public static void checkAgeVerification(Context context, int mode, Callback callback) {
        // All work, including the callback, runs on this new thread, so callers must move to the
        // UI thread themselves before touching views.
        new Thread(() -> {
            // Starts true, so if the provider is unavailable, result_code is non-zero, the bundle
            // is null or an exception comes before evaluation, the callback still sees true. Only
            // the status string sent to native code differs.
            boolean isVerified = true;
            String status = "UNKNOWN";

            try {
                // AGE TEST MODE: Simulate different age statuses
                if (mode > 0) {
                    // Example: mode 3 gives SUPERVISED with ageLower 16, so isVerified is false;
                    // mode 1 gives VERIFIED with 18, so it is true.
                    status = getTestUserStatus(mode);
                    int testAgeLower = getTestAgeLower(mode);
                    isVerified = evaluateVerification(status, testAgeLower);
                    Log.i(TAG, "Test mode: option=" + mode + ", status=" + status + ", verified=" + isVerified);
                }
                // NORMAL MODE: Check if provider is available
                else if (!checkProviderAvailable(context)) {
                    Log.i(TAG, "Samsung Age Verification provider not available");
                    status = "PROVIDER_NOT_AVAILABLE";
                }
                else {
                    ContentResolver contentResolver = context.getContentResolver();
                    Bundle result = null;
                    // Provider failures are caught here so they end in the BUNDLE_NULL branch
                    // rather than the outer EXCEPTION one.
                    try {
                        result = contentResolver.call(
                        Uri.parse(URI_SETTINGS),
                        METHOD_GET_AGE_SIGNAL_RESULT,
                        null,
                        null);
                    } catch (Exception e) {
                        SentryLogcatAdapter.e(TAG, "Error calling content provider", e);
                    }
                
                    if (result != null) {
                        // A missing result_code defaults to 1, so a bundle without it is handled
                        // as a failure with status ERROR_1.
                        int resultCode = result.getInt("result_code", 1);
                        if (resultCode == 0) { // Success
                            status = result.getString(KEY_RESULT_USER_STATUS, "UNKNOWN");
                            String ageLowerStr = result.getString(KEY_RESULT_AGE_LOWER, "0");
                            int ageLower = 0;
                            // The provider may return the literal text "Null" instead of a number.
                            // That, an empty string or a null string leaves ageLower at 0 without
                            // a parse attempt.
                            if (ageLowerStr != null && !ageLowerStr.isEmpty() && !ageLowerStr.equals("Null")) {
                                try {
                                    ageLower = Integer.parseInt(ageLowerStr);
                                } catch (NumberFormatException e) {
                                    SentryLogcatAdapter.w(TAG, "Failed to parse ageLower: " + ageLowerStr);
                                    ageLower = 0;
                                }
                            }
                            isVerified = evaluateVerification(status, ageLower);
                            Log.i(TAG, "Samsung Age Verification - UserStatus: " + status + ", AgeLower: " + ageLower + ", Verified: " + isVerified);
                        } else {
                            String resultMsg = result.getString("result_message", "");
                            SentryLogcatAdapter.w(TAG, "Samsung Age Verification failed: " + resultMsg);
                            status = "ERROR_" + resultCode;
                        }
                    } else {
                    SentryLogcatAdapter.w(TAG, "Samsung Age Verification result bundle is null");
                    status = "BUNDLE_NULL";
                }
            }
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error in checkAgeVerification", e);
                status = "EXCEPTION";
            } finally {
                // Runs on every path, including exceptions, so native code always receives one
                // status, for example "Status=PROVIDER_NOT_AVAILABLE" or "Status=ERROR_2".
                JniCommon.SetAgeRangeStatus("Status=" + status);
                // A null callback is allowed; only the native status is recorded then.
                if (callback != null) {
                    callback.onResult(isVerified);
                }
            }
        }).start();
    }

    /**
     * Evaluate if user should be verified based on userStatus.
     */
    private static boolean evaluateVerification(String userStatus, int ageLower) {
        // Check userStatus first
        if ("VERIFIED".equals(userStatus)) return true;
        // The three supervised statuses all map to false.
        if ("SUPERVISED".equals(userStatus)) return false;
        if ("SUPERVISED_APPROVAL_DENIED".equals(userStatus)) return false;
        if ("SUPERVISED_APPROVAL_PENDING".equals(userStatus)) return false;

        // UNKNOWN status - not verified
        if ("UNKNOWN".equals(userStatus)) return false;

        // DEFAULT: If status is not recognized, default to verified
        return true;
    }

    // ==================== Content Provider Methods ====================

    /**
     * Check if Samsung Age Verification provider is available on the device.
     */
    private static boolean checkProviderAvailable(Context context) {
        ApplicationInfo appInfo;
        try {
            // NameNotFoundException means the store app is not installed, so the device cannot
            // answer and the query is skipped.
            appInfo = context.getPackageManager().getApplicationInfo(
                    "com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        float minVersion = 1.0f;
        float version = 0.0f;
        // The provider version is read from the store app's meta-data. Missing meta-data or a
        // missing key gives 0.0, which is below the 1.0 minimum, so the provider counts as
        // unavailable. Example: version 1.2 passes and 0.9 fails.
        if (appInfo != null && appInfo.metaData != null) {
            version = appInfo.metaData.getFloat(
                    "com.sec.android.app.samsungapps.AccountabilityActProvider.version", 0.0f);
        }
        return version >= minVersion;
    }

    // ==================== Test Mode Helpers ====================

    private static String getTestUserStatus(int option) {
        // Test options 1 and 2, and any value not listed, yield VERIFIED. Options 3 and 7 both
        // yield SUPERVISED but differ in age bound (16 versus 18).
        switch (option) {
            case 3: return "SUPERVISED";
            case 4: return "UNKNOWN";
            case 5: return "SUPERVISED_APPROVAL_PENDING";
            case 6: return "SUPERVISED_APPROVAL_DENIED";
            case 7: return "SUPERVISED";
            default: return "VERIFIED";
        }
    }

    /**
     * Age bounds are paired with getTestUserStatus by option; options 4 to 6 and unlisted values
     * get 0.
     */
    private static int getTestAgeLower(int option) {
        switch (option) {
            case 1: return 18;
            case 2: return 21;
            case 3: return 16;
            case 7: return 18;
            default: return 0;
        }
    }
}
