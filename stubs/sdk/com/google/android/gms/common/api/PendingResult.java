/*
 * Stand-in for Google Play services' PendingResult: holds a finished result and hands it to the
 * callback on the main thread, later, as the real one does.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {
    private final R mResult;

    public PendingResult(R aResult) {
        mResult = aResult;
    }

    public void setResultCallback(final ResultCallback<? super R> aCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                aCallback.onResult(mResult);
            }
        });
    }
}
