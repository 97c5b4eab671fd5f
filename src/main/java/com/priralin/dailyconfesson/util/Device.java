/*
 * Reports whether the active network is connected, using the application context so callers need
 * none; with no active network at all it returns false.
 */
package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priralin.dailyconfesson.DailyVersesApplication;

public class Device {

	public static boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) DailyVersesApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
