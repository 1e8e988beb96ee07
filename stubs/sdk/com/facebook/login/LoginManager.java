// Stand-in for the Facebook SDK: LoginManager. logInWithReadPermissions starts the sign-in activity
// for result (request code 64206, action com.facebook.LOGIN) with the account it signs in: the
// app-scoped user id made from the app id and the activity's package, a new token and the asked
// permissions. The returned intent makes that account current.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;

    private static LoginManager gInstance;

    public static LoginManager getInstance() {
        if(gInstance == null) {
            gInstance = new LoginManager();
        }

        return gInstance;
    }

    public void registerCallback(CallbackManager aManager, FacebookCallback<LoginResult> aCallback) {
        aManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler<LoginResult>(aCallback) {
            @Override
            protected LoginResult result(Intent aData) {
                AccessToken aToken = new AccessToken(aData.getStringExtra("token"), aData.getStringExtra("user_id"),
                        aData.getStringArrayListExtra("permissions"));
                AccessToken.setCurrentAccessToken(aToken);
                return new LoginResult(aToken);
            }
        });
    }

    /**
     * Unlike the SDK, this takes publish permissions without throwing, and signs in no real
     * account: the id hashes app id and package.
     */
    public void logInWithReadPermissions(Activity aActivity, Collection<String> aPermissions) {
        String aAccount = FacebookSdk.getApplicationId() + "/" + aActivity.getPackageName();

        Intent aIntent = new Intent("com.facebook.LOGIN");
        aIntent.putExtra("user_id", Integer.toString(aAccount.hashCode() & 0x7fffffff));
        aIntent.putExtra("token", UUID.randomUUID().toString());
        aIntent.putStringArrayListExtra("permissions", new ArrayList<String>(aPermissions));
        CallbackManager.startForResult(aActivity, aIntent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
