// Stand-in for the Facebook SDK: ShareApi, which posts at once; the post id is made from the app id
// and the content.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;

public final class ShareApi {
    public static void share(ShareContent aContent, FacebookCallback<Sharer.Result> aCallback) {
        // Succeeds at once, on the caller's thread; the SDK posts first.
        aCallback.onSuccess(new Sharer.Result(FacebookSdk.getApplicationId() + "_" + Integer.toHexString(aContent.toString().hashCode())));
    }
}
