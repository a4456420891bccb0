// Stand-in for the Pras in-app purchase helper (com.melravo.prasiaphelper), the maker's own SDK,
// which no registry serves. The outcome of one billing operation: a response code and a message.
package com.melravo.prasiaphelper;

public class PrasIabResult {

    private final int mResponse;
    private final String mMessage;

    public PrasIabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == PrasIapHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "PrasIabResult: " + mMessage;
    }
}
