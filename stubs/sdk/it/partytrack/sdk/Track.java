// Stand-in for the PartyTrack SDK: Track, which logs the start and the payments it is given.
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
    private static final String TAG = "PartyTrack";

    public static void setDebugMode(boolean aDebug) {
        Log.i(TAG, "setDebugMode: " + aDebug);
    }

    public static void start(Context aContext, int aAppId, String aAppKey) {
        Log.i(TAG, "start: " + aContext.getPackageName() + " " + aAppId + " " + aAppKey);
    }

    /**
     * Only logs here; the SDK reports the payment.
     */
    public static void payment(String aName, float aPrice, String aCurrency, int aCount) {
        Log.i(TAG, "payment: " + aName + " " + aPrice + " " + aCurrency + " " + aCount);
    }
}
