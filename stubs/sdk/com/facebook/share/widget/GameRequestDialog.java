// Stand-in for the Facebook SDK: GameRequestDialog. show starts the game-request activity for result
// (request code 64210, action com.facebook.GAME_REQUEST) with the request; the returned intent gives
// the recipients in its "to": the friends a test's own pickNext picked, else those the request names.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 64210;

    private static String gNextTo;

    private final Activity mActivity;

    public static final class Result {
        private final List<String> mRecipients = new ArrayList<String>();

        private Result(String aTo) {
            if(aTo != null) {
                for(String aId : aTo.split(",")) {
                    if(!aId.isEmpty()) {
                        mRecipients.add(aId);
                    }
                }
            }
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    /**
     * Test-only: the friends (ids separated by commas) a person picks in the next game request.
     */
    public static void pickNext(String aTo) {
        gNextTo = aTo;
    }

    public GameRequestDialog(Activity aActivity) {
        mActivity = aActivity;
    }

    public void registerCallback(CallbackManager aManager, FacebookCallback<Result> aCallback) {
        aManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler<Result>(aCallback) {
            @Override
            protected Result result(Intent aData) {
                return new Result(aData.getStringExtra("to"));
            }
        });
    }

    public void show(GameRequestContent aContent) {
        Intent aIntent = new Intent("com.facebook.GAME_REQUEST");
        aIntent.putExtra("title", aContent.getTitle());
        aIntent.putExtra("message", aContent.getMessage());
        // The SDK returns whom the person picks; here pickNext's ids, used only once, else the
        // request's own.
        aIntent.putExtra("to", (gNextTo != null) ? gNextTo : aContent.getTo());
        gNextTo = null;
        CallbackManager.startForResult(mActivity, aIntent, REQUEST_CODE);
    }
}
