package com.tornevex.HouseOfFun.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.tornevex.HouseOfFun.Jni.JniCommon;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Queries the Amazon Appstore GetUserAgeData provider to check the user's age status.
 *
 * Usage: AmazonAgeVerificationHelper.checkAgeVerification(context, mode, callback);
 */
public class AmazonAgeVerificationHelper {

    private static final String AUTHORITY = "amzn_appstore";
    private static final String PATH_GET_USER_AGE_DATA = "getUserAgeData";
    private static final String COLUMN_RESPONSE_STATUS = "responseStatus";
    private static final String COLUMN_USER_STATUS = "userStatus";
    private static final String COLUMN_AGE_LOWER = "ageLower";
    private static final String RESPONSE_STATUS_SUCCESS = "SUCCESS";
    private static final String TAG = "AmazonAgeHelper";

    // Content Provider URI
    private static final String URI_USER_AGE_DATA = "content://" + AUTHORITY + "/" + PATH_GET_USER_AGE_DATA;

    public interface Callback {
        /**
         * @param isVerified false if the user status is supervised or UNKNOWN, true otherwise
         */
        void onResult(boolean isVerified);
    }

    /**
     * Check Amazon age verification status via Content Provider.
     * Runs asynchronously and calls callback on completion.
     *
     * @param context The application context
     * @param mode Test mode option; values above 0 simulate a status instead of querying the provider
     * @param callback Result callback - called with the verification result
     */
    public static void checkAgeVerification(Context context, int mode, Callback callback) {
        new Thread(() -> {
            boolean isVerified = true;
            String status = "UNKNOWN";

            try {
                // AGE TEST MODE: Simulate different age statuses
                if (mode > 0) {
                    status = getTestUserStatus(mode);
                    int testAgeLower = getTestAgeLower(mode);
                    isVerified = evaluateVerification(status);
                    Log.i(TAG, "Test mode: option=" + mode + ", status=" + status + ", ageLower=" + testAgeLower + ", verified=" + isVerified);
                }
                // NORMAL MODE: Query the Appstore provider
                else {
                    ContentResolver contentResolver = context.getContentResolver();
                    Cursor cursor = null;
                    try {
                        cursor = contentResolver.query(Uri.parse(URI_USER_AGE_DATA), null, null, null, null);
                    } catch (Exception e) {
                        SentryLogcatAdapter.e(TAG, "Error querying content provider", e);
                    }

                    if (cursor == null) {
                        Log.i(TAG, "Amazon Age Verification provider not available");
                        status = "PROVIDER_NOT_AVAILABLE";
                    } else {
                        try {
                            if (cursor.moveToFirst()) {
                                String responseStatus = getString(cursor, COLUMN_RESPONSE_STATUS);
                                if (RESPONSE_STATUS_SUCCESS.equals(responseStatus)) {
                                    // An empty status means the user is outside the regions the API covers.
                                    String userStatus = getString(cursor, COLUMN_USER_STATUS);
                                    status = userStatus != null ? userStatus : "";
                                    int ageLower = getInt(cursor, COLUMN_AGE_LOWER);
                                    isVerified = evaluateVerification(status);
                                    Log.i(TAG, "Amazon Age Verification - UserStatus: " + status + ", AgeLower: " + ageLower + ", Verified: " + isVerified);
                                } else {
                                    SentryLogcatAdapter.w(TAG, "Amazon Age Verification failed: " + responseStatus);
                                    status = "ERROR_" + responseStatus;
                                }
                            } else {
                                SentryLogcatAdapter.w(TAG, "Amazon Age Verification cursor is empty");
                                status = "CURSOR_EMPTY";
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error in checkAgeVerification", e);
                status = "EXCEPTION";
            } finally {
                JniCommon.SetAgeRangeStatus("Status=" + status);
                if (callback != null) {
                    callback.onResult(isVerified);
                }
            }
        }).start();
    }

    /**
     * Evaluate if user should be verified based on userStatus.
     */
    private static boolean evaluateVerification(String userStatus) {
        // Check userStatus first
        if ("VERIFIED".equals(userStatus)) return true;
        if ("SUPERVISED".equals(userStatus)) return false;

        // UNKNOWN status - not verified
        if ("UNKNOWN".equals(userStatus)) return false;

        // DEFAULT: If status is not recognized (or empty: not in a covered region), default to verified
        return true;
    }

    // ==================== Cursor Helpers ====================

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
    }

    // ==================== Test Mode Helpers ====================

    private static String getTestUserStatus(int option) {
        switch (option) {
            case 2: return "";
            case 3: return "SUPERVISED";
            case 4: return "UNKNOWN";
            case 5: return "SUPERVISED";
            case 6: return "SUPERVISED";
            default: return "VERIFIED";
        }
    }

    private static int getTestAgeLower(int option) {
        switch (option) {
            case 1: return 18;
            case 3: return 16;
            case 5: return 13;
            default: return 0;
        }
    }
}
