// Stand-in for the Facebook SDK: AppEventsLogger, which logs the app events it is given.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Activate, deactivate and purchase only log to logcat here; the SDK sends them as app events.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final Context mContext;

    private AppEventsLogger(Context aContext) {
        mContext = aContext;
    }

    public static void activateApp(Context aContext) {
        Log.i(TAG, "activateApp: " + aContext.getPackageName());
    }

    public static void deactivateApp(Context aContext) {
        Log.i(TAG, "deactivateApp: " + aContext.getPackageName());
    }

    public static AppEventsLogger newLogger(Context aContext) {
        return new AppEventsLogger(aContext);
    }

    public void logPurchase(BigDecimal aAmount, Currency aCurrency) {
        Log.i(TAG, "logPurchase: " + mContext.getPackageName() + " " + aAmount + " " + aCurrency.getCurrencyCode());
    }
}
