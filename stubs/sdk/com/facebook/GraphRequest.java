// Stand-in for the Facebook SDK: GraphRequest. The stand-in social graph holds only the signed-in
// account, which has no friends, so a list edge (such as /me/invitable_friends) answers an empty
// "data" list.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse aResponse);
    }

    private final String   mPath;
    private final Callback mCallback;

    public GraphRequest(AccessToken aToken, String aPath, Bundle aParams, HttpMethod aMethod, Callback aCallback) {
        mPath     = aPath;
        mCallback = aCallback;
    }

    /**
     * The answer comes on the main looper, as the SDK's own does.
     */
    public void executeAsync() {
        Log.i("GraphRequest", "GET " + mPath);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always an empty list here, whatever the path; the SDK answers from the Graph
                // API.
                mCallback.onCompleted(new GraphResponse("{\"data\":[]}"));
            }
        });
    }
}
