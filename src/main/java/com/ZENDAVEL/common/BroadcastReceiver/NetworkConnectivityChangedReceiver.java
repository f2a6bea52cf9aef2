/*
 * Wraps a broadcast receiver for connectivity-change broadcasts and forwards each one to a single
 * listener. register creates the receiver, stores the listener and registers it with a filter for
 * CONNECTIVITY_ACTION. It returns the receiver, which the caller must keep and later pass the same
 * context to unregister.
 */
package com.ZENDAVEL.common.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ZENDAVEL.common.Log.MyLog;

public class NetworkConnectivityChangedReceiver extends BroadcastReceiver {

	private static final boolean localLOGD = false;

	private OnNetworkConnectivityChangedListener mListener = null;

	public interface OnNetworkConnectivityChangedListener {
		public void onNetworkConnectivityChanged(Intent intent);
	}

	/**
	 * An instance made directly has no listener and forwards nothing; only register sets one.
	 */
	public NetworkConnectivityChangedReceiver() {
		MyLog.d(localLOGD, this, "NetworkConnectivityChangedReceiver");
		mListener = null;
	}

	public static NetworkConnectivityChangedReceiver register(Context context, OnNetworkConnectivityChangedListener listener) {
		MyLog.d(localLOGD, context, "unregister");

        // A null context or listener returns null and registers nothing.
        if(context == null) {
            return null;
        }

        if(listener == null) {
            return null;
        }

        NetworkConnectivityChangedReceiver networkReceiver = new NetworkConnectivityChangedReceiver();
        networkReceiver.mListener = listener;

        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return networkReceiver;
	}

	public void unregister(Context context) {
		MyLog.d(localLOGD, this, "unregister");

        if(context == null) {
            return;
        }

        // unregisterReceiver throws IllegalArgumentException if this receiver is not registered
        // with that context, for example on a second call.
        context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(localLOGD, this, "onReceive");

		// The intent's action is assumed non-null here.
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) == true) {
			MyLog.d(localLOGD, this, "ConnectivityManager.CONNECTIVITY_ACTION");
			if(mListener != null) {
				mListener.onNetworkConnectivityChanged(intent);
			}
		}
	}
}
