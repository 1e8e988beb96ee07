// Stand-in for the Facebook SDK: AccessToken, the signed-in account's id, token and permissions.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken gCurrent;

    private final String      mToken;
    private final String      mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String aToken, String aUserId, Collection<String> aPermissions) {
        mToken       = aToken;
        mUserId      = aUserId;
        mPermissions = new HashSet<String>(aPermissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return gCurrent;
    }

    /**
     * Only sets a static field here; the Facebook SDK also persists and broadcasts the token.
     */
    public static void setCurrentAccessToken(AccessToken aToken) {
        gCurrent = aToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
