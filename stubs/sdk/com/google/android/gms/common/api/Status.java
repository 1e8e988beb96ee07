/*
 * Stand-in for Google Play services' Status: a status code (0 or less is success) and a message.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int    mStatusCode;
    private final String mStatusMessage;

    public Status(int aStatusCode, String aStatusMessage) {
        mStatusCode = aStatusCode;
        mStatusMessage = aStatusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
