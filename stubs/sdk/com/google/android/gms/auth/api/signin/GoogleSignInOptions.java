/*
 * Stand-in for Google Play services' GoogleSignInOptions: which account fields a sign-in returns.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false);

    final boolean mId;
    final boolean mEmail;

    private GoogleSignInOptions(boolean aId, boolean aEmail) {
        mId = aId;
        mEmail = aEmail;
    }

    public static final class Builder {
        private boolean mId;
        private boolean mEmail;

        public Builder(GoogleSignInOptions aOptions) {
            mId = aOptions.mId;
            mEmail = aOptions.mEmail;
        }

        public Builder requestId() {
            mId = true;
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mId, mEmail);
        }
    }
}
