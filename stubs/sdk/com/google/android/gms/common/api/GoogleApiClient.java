/*
 * Stand-in for Google Play services' GoogleApiClient: keeps the context and the options of the
 * APIs it was built with. An auto-managed client is connected once built, as the activity it is
 * tied to runs, until disconnect(). An activity auto-manages one client (id 0) until
 * stopAutoManage(); building a second one for it throws IllegalStateException.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private static final Map<FragmentActivity, GoogleApiClient> sManaged = new WeakHashMap<>();

    private final Context           mContext;
    private final Map<Api<?>, Object> mOptions;
    private boolean                 mConnected;

    private GoogleApiClient(Builder aBuilder) {
        mContext = aBuilder.mContext;
        mOptions = aBuilder.mOptions;
        // Connected at once here, and the failure listener is never called; the real client
        // connects only after the activity starts.
        mConnected = aBuilder.mAutoManage != null;
    }

    public Context getContext() {
        return mContext;
    }

    /** Stand-in's own accessor: the options an API was added with. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> aApi) {
        return (O) mOptions.get(aApi);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }

    public void stopAutoManage(@NonNull FragmentActivity aActivity) {
        sManaged.remove(aActivity);
        disconnect();
    }

    public static final class Builder {
        private final Context             mContext;
        private final Map<Api<?>, Object> mOptions = new HashMap<>();
        private FragmentActivity          mAutoManage;

        public Builder(@NonNull Context aContext) {
            mContext = aContext;
        }

        public Builder enableAutoManage(FragmentActivity aActivity,
                OnConnectionFailedListener aListener) {
            mAutoManage = aActivity;
            return this;
        }

        public <O> Builder addApi(@NonNull Api<O> aApi, @NonNull O aOptions) {
            mOptions.put(aApi, aOptions);
            return this;
        }

        public GoogleApiClient build() {
            if ((mAutoManage != null) && sManaged.containsKey(mAutoManage))
                throw new IllegalStateException("Already managing a GoogleApiClient with id 0");

            GoogleApiClient aClient = new GoogleApiClient(this);

            if (mAutoManage != null)
                sManaged.put(mAutoManage, aClient);

            return aClient;
        }
    }
}
