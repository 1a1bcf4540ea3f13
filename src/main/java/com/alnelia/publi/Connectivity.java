/*
 * Static helper that asks the system connectivity service on each call and caches nothing. A
 * missing active network or a connected Wi-Fi one both give false.
 */
package com.alnelia.publi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	/** true when the active network is connected and cellular */
	public static boolean isConnectedMobile(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
