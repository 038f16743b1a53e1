package com.utility;

import android.util.Log;

/**
 * Stand-in for the maker's utility library (com.utility), which no registry serves: logging with one tag.
 */
public class DebugLog {

	private static final String TAG = "WeatherApp";

	public static void logd(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void loge(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void loge(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}
}
