/*
 * Pairs a store response code with a message for the callers of IabHelper. Only the code OK counts
 * as success, so USER_CANCELED and IABHELPER_VERIFICATION_FAILED both count as failures.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.BillingClient;

/**
 * Outcome of an IabHelper operation: the store's response code and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or empty message becomes "response " plus the code, for example "response 7".
        mMessage = (message == null || message.isEmpty()) ? "response " + response : message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
