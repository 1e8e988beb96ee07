/*
 * Forwards each broadcast it receives to the listener given at construction, without reading the
 * intent or context. With a null listener, broadcasts are ignored.
 */
package com.caltanix.mosdk.google.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's PURCHASES_UPDATED broadcast and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener aListener) {
        mListener = aListener;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        if (mListener != null)
            mListener.receivedBroadcast();
    }
}
