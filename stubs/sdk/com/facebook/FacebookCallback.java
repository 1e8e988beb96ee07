// Stand-in for the Facebook SDK: FacebookCallback, the outcome of a sign-in or dialog.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT aResult);

    void onCancel();

    void onError(FacebookException aError);
}
