package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether a network is connected now. */
public final class NetworkChecker {
	/** The application context, set by AudioApplication when the process starts. */
	static Context context;

	private NetworkChecker() {
	}

	public static boolean isAvailable() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
