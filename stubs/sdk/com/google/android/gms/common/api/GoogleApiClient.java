/*
 * Stand-in for Google Play services' GoogleApiClient: keeps the context and the options of the
 * APIs it was built with. An auto-managed client is connected once built, as the activity it is
 * tied to runs, until disconnect().
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public final class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Context           mContext;
    private final Map<Api<?>, Object> mOptions;
    private boolean                 mConnected;

    private GoogleApiClient(Builder aBuilder) {
        mContext = aBuilder.mContext;
        mOptions = aBuilder.mOptions;
        mConnected = aBuilder.mAutoManage;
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

    public static final class Builder {
        private final Context             mContext;
        private final Map<Api<?>, Object> mOptions = new HashMap<>();
        private boolean                   mAutoManage;

        public Builder(@NonNull Context aContext) {
            mContext = aContext;
        }

        public Builder enableAutoManage(FragmentActivity aActivity,
                OnConnectionFailedListener aListener) {
            mAutoManage = true;
            return this;
        }

        public <O> Builder addApi(@NonNull Api<O> aApi, @NonNull O aOptions) {
            mOptions.put(aApi, aOptions);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
