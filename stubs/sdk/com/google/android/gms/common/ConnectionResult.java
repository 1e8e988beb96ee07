/*
 * Stand-in for Google Play services' ConnectionResult: a connection status code (0 is success)
 * and its error message.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int    mStatusCode;
    private final String mErrorMessage;

    public ConnectionResult(int aStatusCode, String aErrorMessage) {
        mStatusCode = aStatusCode;
        mErrorMessage = aErrorMessage;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
