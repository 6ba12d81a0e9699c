package com.Bravivel.InAppPurchaseHelper;

/**
 * Outcome of a billing operation: the store's response code (0 is success; the helper's own
 * failures are negative) and a message that names it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String getMessage() { return mMessage; }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
