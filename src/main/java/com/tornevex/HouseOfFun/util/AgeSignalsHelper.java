/*
 * Chooses where age answers come from, then asks once per call. The constructor picks the real
 * Play manager or the library's fake primed with one canned answer; requestAgeSignals sends a
 * default request to whichever was chosen and hands the resulting Task's success or failure to the
 * caller's callback. Test options 2 to 8 pick distinct canned answers, and every other positive
 * option shares the default one.
 */
package com.tornevex.HouseOfFun.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

/**
 * Asks Google Play Age Signals for the user's age status.
 *
 * Usage: new AgeSignalsHelper(context, testOption).requestAgeSignals(callback);
 */
public class AgeSignalsHelper {

    private static final String TAG = "AgeSignalsHelper";

    private final AgeSignalsManager mAgeSignalsManager;
    /**
     * Read only by the log line in requestAgeSignals; the manager itself is fixed once in the
     * constructor.
     */
    private final int mTestOption;

    /**
     * A null callback is accepted by requestAgeSignals; the answer is then dropped, though a
     * failure is still logged.
     */
    public interface AgeSignalsCallback {
        void onSuccess(AgeSignalsResult result);

        void onFailure(Exception e);
    }

    /**
     * @param context The application context
     * @param testOption Test mode option; values above 0 answer from the library's fake manager
     *                   with a simulated status instead of asking Play
     */
    public AgeSignalsHelper(Context context, int testOption) {
        mTestOption = testOption;
        // Zero or any negative option goes to the real manager; only positive options use the
        // fake.
        if (testOption > 0) {
            FakeAgeSignalsManager fakeManager = new FakeAgeSignalsManager();
            // Option 8 is the only one that primes a failure (API_NOT_AVAILABLE), so it exercises
            // the onFailure path; every other positive option primes a result built by
            // getTestResult.
            if (testOption == 8) {
                fakeManager.setNextAgeSignalsException(new AgeSignalsException(AgeSignalsErrorCode.API_NOT_AVAILABLE));
            } else {
                fakeManager.setNextAgeSignalsResult(getTestResult(testOption));
            }
            mAgeSignalsManager = fakeManager;
        } else {
            mAgeSignalsManager = AgeSignalsManagerFactory.create(context);
        }
    }

    /**
     * Runs asynchronously; the callback is called on the main thread.
     */
    public void requestAgeSignals(final AgeSignalsCallback callback) {
        Log.i(TAG, "requestAgeSignals, test option=" + mTestOption);
        // The request is built with no fields set, so the manager answers for the current user
        // with its defaults.
        mAgeSignalsManager
                .checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                    @Override
                    public void onSuccess(AgeSignalsResult result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i(TAG, "checkAgeSignals failed: " + e.getMessage());
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                });
    }

    // ==================== Test Mode Helpers ====================

    private static AgeSignalsResult getTestResult(int option) {
        // Option 1 and any positive value outside 2 to 8 fall to the default: VERIFIED, lower age
        // 18, no upper bound. For example, option 3 gives SUPERVISED aged 13 to 15, and option 7
        // gives DECLARED aged 16 to 17.
        switch (option) {
            case 2: return testResult(AgeSignalsVerificationStatus.DECLARED, 21, null);
            case 3: return testResult(AgeSignalsVerificationStatus.SUPERVISED, 13, 15);
            case 4: return testResult(AgeSignalsVerificationStatus.UNKNOWN, null, null);
            case 5: return testResult(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING, 16, 17);
            case 6: return testResult(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED, 16, 17);
            case 7: return testResult(AgeSignalsVerificationStatus.DECLARED, 16, 17);
            default: return testResult(AgeSignalsVerificationStatus.VERIFIED, 18, null);
        }
    }

    /**
     * Integer bounds let a case pass null for an open bound, as option 4 does for both and options
     * 2 and the default do for the upper one.
     */
    private static AgeSignalsResult testResult(int userStatus, Integer ageLower, Integer ageUpper) {
        return AgeSignalsResult.builder()
                .setUserStatus(userStatus)
                .setAgeLower(ageLower)
                .setAgeUpper(ageUpper)
                .build();
    }
}
