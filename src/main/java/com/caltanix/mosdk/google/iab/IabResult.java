package com.caltanix.mosdk.google.iab;

/**
 * Result of an in-app billing operation: the store's response code (0 is OK) or one of the
 * helper's own negative codes, with a message.
 */
public class IabResult {
    private final int    mResponse;
    private final String mMessage;

    public IabResult(int aResponse, String aMessage) {
        mResponse = aResponse;
        // Example: "Success" with 0 becomes "Success (response: 0)".
        mMessage = aMessage + " (response: " + aResponse + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only 0 succeeds; every helper code and every non-zero store code is a failure.
     */
    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
