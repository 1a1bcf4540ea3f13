/*
 * Forwards each connectivity broadcast to registered listeners: onReceive reads the active network
 * from the system connectivity service and calls exactly one of the two listener methods on every
 * listener.
 */
package com.alnelia.publi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Tells its listeners whether the network is there on every connectivity broadcast (the sticky
 * one comes on each registration too).
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private ArrayList<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();

	public interface NetworkStateReceiverListener {
		void networkAvailable();
		void networkUnavailable();
	}

	/**
	 * A listener added twice is called twice per broadcast, and none can be removed.
	 */
	public void addListener(NetworkStateReceiverListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as unavailable.
		boolean connected = info != null && info.isConnected();
		for (NetworkStateReceiverListener listener : listeners) {
			if (connected) listener.networkAvailable();
			else listener.networkUnavailable();
		}
	}
}
