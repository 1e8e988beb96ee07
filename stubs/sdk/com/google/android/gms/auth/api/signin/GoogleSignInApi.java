/*
 * Stand-in for Google Play services' GoogleSignInApi.
 * The sign-in intent carries the account it signs in, made from the client's app package (the id)
 * and sign-in options (which fields are given); the host returns that intent as the activity
 * result. failNextSignIn(), a test's own call, makes the next sign-in intent carry a cancel.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleSignInApi {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int INTERNAL_ERROR = 8;
    private static final int API_NOT_CONNECTED = 17;

    private static boolean sFailNext;

    /** Makes the next sign-in intent carry a cancelled sign-in. */
    public static synchronized void failNextSignIn() {
        sFailNext = true;
    }

    public Intent getSignInIntent(GoogleApiClient aClient) {
        Intent aIntent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage("com.google.android.gms");

        synchronized (GoogleSignInApi.class) {
            if (sFailNext) {
                sFailNext = false;
                return aIntent.putExtra("status", SIGN_IN_CANCELLED);
            }
        }

        GoogleSignInOptions aOptions = aClient.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        byte[] aPackage = aClient.getContext().getPackageName().getBytes(StandardCharsets.UTF_8);
        String aId = Long.toString(
                UUID.nameUUIDFromBytes(aPackage).getMostSignificantBits() & Long.MAX_VALUE);

        return aIntent.putExtra("status", 0)
                .putExtra("id", aOptions.mId ? aId : null)
                .putExtra("email", aOptions.mEmail ? "user" + aId + "@example.com" : null);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent aData) {
        if ((aData == null) || !aData.hasExtra("status"))
            return new GoogleSignInResult(null, new Status(INTERNAL_ERROR, "No sign-in result"));

        int aStatus = aData.getIntExtra("status", INTERNAL_ERROR);

        if (aStatus != 0)
            return new GoogleSignInResult(null, new Status(aStatus, "Sign-in cancelled"));

        // The id token is always null here, even where the SDK would give one.
        return new GoogleSignInResult(new GoogleSignInAccount(aData.getStringExtra("id"), null,
                aData.getStringExtra("email")), new Status(0, null));
    }

    public PendingResult<Status> signOut(GoogleApiClient aClient) {
        return new PendingResult<>(aClient.isConnected() ? new Status(0, null)
                : new Status(API_NOT_CONNECTED, "GoogleApiClient is not connected"));
    }
}
