/*
 * Stand-in for Google Play services' GoogleSignInResult: the sign-in status and, on success, the
 * account.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;
    private final Status              mStatus;

    GoogleSignInResult(GoogleSignInAccount aAccount, Status aStatus) {
        mAccount = aAccount;
        mStatus = aStatus;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
