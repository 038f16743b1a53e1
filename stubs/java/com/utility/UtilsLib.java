package com.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the maker's utility library (com.utility), which no registry serves: date text, network
 * check, dp conversions and toasts on plain Android APIs.
 */
public class UtilsLib {

	/**
	 * Formats the time in the device's zone and locale.
	 */
	public static String getDateTime(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	public static boolean isNetworkConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int convertDPtoPixel(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static float convertPixelsToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only logs; the app's own handlers stay in place.
	 */
	public static void preventCrashError(Activity activity) {
		DebugLog.logd("preventCrashError: " + activity.getClass().getSimpleName());
	}
}
