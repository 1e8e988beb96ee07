// Stand-in for the AppsFlyer SDK: AppsFlyerLib, which logs the tracking start and the events it is given.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib gInstance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return gInstance;
    }

    public void startTracking(Application aApplication, String aKey) {
        // Only logs, where AppsFlyer reports to servers.
        Log.i(TAG, "startTracking: " + aApplication.getPackageName() + " " + aKey);
    }

    public void trackEvent(Context aContext, String aName, Map<String, Object> aValues) {
        Log.i(TAG, "trackEvent: " + aContext.getPackageName() + " " + aName + " " + aValues);
    }
}
