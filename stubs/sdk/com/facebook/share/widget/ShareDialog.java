// Stand-in for the Facebook SDK: ShareDialog. show starts the share activity for result (request
// code 64207, action com.facebook.SHARE) with the content and the post id made from the app id and
// the content; the returned intent gives that post id.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 64207;

    public enum Mode {
        AUTOMATIC,
        FEED
    }

    private final Activity mActivity;

    public ShareDialog(Activity aActivity) {
        mActivity = aActivity;
    }

    /**
     * The stand-in dialog shows links and photos alike.
     */
    public static boolean canShow(Class<? extends ShareContent> aContentType) {
        return true;
    }

    public void registerCallback(CallbackManager aManager, FacebookCallback<Sharer.Result> aCallback) {
        aManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler<Sharer.Result>(aCallback) {
            @Override
            protected Sharer.Result result(Intent aData) {
                return new Sharer.Result(aData.getStringExtra("post_id"));
            }
        });
    }

    public void show(ShareContent aContent) {
        show(aContent, Mode.AUTOMATIC);
    }

    public void show(ShareContent aContent, Mode aMode) {
        String aText = aContent.toString();

        Intent aIntent = new Intent("com.facebook.SHARE");
        aIntent.putExtra("content", aText);
        aIntent.putExtra("mode", aMode.name());
        // A made-up id; the SDK's post id comes from the service.
        aIntent.putExtra("post_id", FacebookSdk.getApplicationId() + "_" + Integer.toHexString(aText.hashCode()));
        CallbackManager.startForResult(mActivity, aIntent, REQUEST_CODE);
    }
}
