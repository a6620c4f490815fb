/*
 * Connectivity checks over ConnectivityManager; a null context always gives false.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	
	/**
	 * Simple network connection check.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean network = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// isAvailable means a connection is possible, not that one is established; no active
			// network gives false.
			if (netInfo != null && netInfo.isAvailable()) {
				network = true;
			}
		}
		return network;
	}
	
	public static boolean isWifiConnected(Context ctx) {
		boolean isWifiConn = false;
		if (ctx != null) {
			ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Looks only at the Wi-Fi network: true when it is connected, whether or not it is the
			// active network.
			isWifiConn = networkInfo != null && networkInfo.isConnected();
		}
		
		return isWifiConn;
	}
}
