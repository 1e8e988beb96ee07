// Stand-in for the Facebook SDK: FacebookSdk, holding the app id and name the plugin sets.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static String gApplicationId;
    private static String gApplicationName;

    public static void setApplicationId(String aApplicationId) {
        gApplicationId = aApplicationId;
    }

    public static String getApplicationId() {
        return gApplicationId;
    }

    public static void setApplicationName(String aApplicationName) {
        gApplicationName = aApplicationName;
    }

    public static void sdkInitialize(Context aContext) {
        // Only logs here; the SDK initializes itself.
        Log.i("FacebookSdk", "sdkInitialize: " + gApplicationName + " (" + gApplicationId + ") in " + aContext.getPackageName());
    }
}
