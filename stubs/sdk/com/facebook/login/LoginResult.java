// Stand-in for the Facebook SDK: LoginResult of a sign-in.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mAccessToken;

    LoginResult(AccessToken aAccessToken) {
        mAccessToken = aAccessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
