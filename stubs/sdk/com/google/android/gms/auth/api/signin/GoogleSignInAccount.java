/*
 * Stand-in for Google Play services' GoogleSignInAccount: the signed-in account's id, id token and
 * email, each null when the sign-in options did not ask for it.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String mId;
    private final String mIdToken;
    private final String mEmail;

    GoogleSignInAccount(String aId, String aIdToken, String aEmail) {
        mId = aId;
        mIdToken = aIdToken;
        mEmail = aEmail;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getEmail() {
        return mEmail;
    }
}
