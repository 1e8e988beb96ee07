// Stand-in for the Facebook SDK: CallbackManager. The stand-in's sign-in and dialogs start an
// activity for result (startForResult) whose intent carries their outcome. The host returns that
// intent as the result with RESULT_OK, or answers RESULT_CANCELED to cancel; onActivityResult then
// hands it to what was registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class CallbackManager {
    private static final String EXTRA_ERROR = "error";

    private static FacebookException gNextError;

    private final HashMap<Integer, ResultHandler<?>> mHandlers = new HashMap<Integer, ResultHandler<?>>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Turns a returned intent into the result its FacebookCallback gets.
     */
    public static abstract class ResultHandler<R> {
        private final FacebookCallback<R> mCallback;

        public ResultHandler(FacebookCallback<R> aCallback) {
            mCallback = aCallback;
        }

        protected abstract R result(Intent aData);

        void handle(int aResultCode, Intent aData) {
            if((aResultCode != Activity.RESULT_OK) || (aData == null)) {
                mCallback.onCancel();
            }
            else if(aData.hasExtra(EXTRA_ERROR)) {
                mCallback.onError((FacebookException)aData.getSerializableExtra(EXTRA_ERROR));
            }
            else {
                mCallback.onSuccess(result(aData));
            }
        }
    }

    /**
     * Test-only: the next sign-in or dialog started ends in onError with this exception.
     */
    public static void failNext(FacebookException aError) {
        gNextError = aError;
    }

    public static void startForResult(Activity aActivity, Intent aIntent, int aRequestCode) {
        if(gNextError != null) {
            aIntent.putExtra(EXTRA_ERROR, gNextError);
            gNextError = null;
        }

        Log.i("FacebookSdk", "start " + aIntent.getAction() + " for result " + aRequestCode);
        aActivity.startActivityForResult(aIntent, aRequestCode);
    }

    public void registerCallback(int aRequestCode, ResultHandler<?> aHandler) {
        mHandlers.put(aRequestCode, aHandler);
    }

    public boolean onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        ResultHandler<?> aHandler = mHandlers.get(aRequestCode);
        // Only handlers registered here are found, but the Facebook SDK also tries its statically
        // registered callbacks.
        if(aHandler == null) {
            return false;
        }

        aHandler.handle(aResultCode, aData);
        return true;
    }
}
