/*
 * Keeps per-key integer counters in a private SharedPreferences file, with bit flags for like (1),
 * share (2) and invite (4); keyMain is 7, all three bits. setCache adds to the stored value rather
 * than replacing it. Example: setCache with 1 and then with 2 leaves 3. checkRed compares a key's
 * stored value with an exact value, or tests a flag against a value passed in.
 */
package com.caltanix.mosdk.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltanix.mosdk.MOLog;

public class MOFacebookCache {
    private static final String cacheName = "caltanix_facebook_cache";
    public static final String keyRed = "caltanix_facebook_red";
    public static final int keyLike = 1;//Facebook like
    public static final int keyShare = 2;//Facebook share
    public static final int keyInvite = 4;//Facebook invite
    public static final int keyMain = 7;//Facebook main

    public static int getCache(Context aContext, String key) {
        SharedPreferences aPreferences =
                aContext.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
        // A key that was never written reads as 0.
        return aPreferences.getInt(key, 0x0);
    }

    public static void setCache(Context aContext, String key, int val) {
        SharedPreferences aPreferences =
                aContext.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
        SharedPreferences.Editor aEditor = aPreferences.edit();
        int aVal = getCache(aContext, key);
        aVal += val;
        aEditor.putInt(key, aVal);
        // apply saves in the background, and the read-then-add is not atomic across callers.
        aEditor.apply();
    }

    /**
     * Needs an exact match: a stored 3 against keyMain 7 is false.
     */
    public static boolean checkRed(Context aContext, String key, int val) {
        int aVal = getCache(aContext, key);
        MOLog.info("checkRed  - args.==================" + aVal);
        if (aVal == val) {
            return true;
        }
        return false;
    }

    /**
     * Tests the bits only. Example: cVal 3 with keyShare 2 is true, while with keyInvite 4 it is
     * false.
     */
    public static boolean checkRed(Context aContext, int cVal, int val) {
        if ((cVal & val) > 0) {
            return true;
        }
        return false;
    }
}
