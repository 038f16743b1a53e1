package com.weather.lib;

import android.app.Activity;

/**
 * Plain stand-in for the maker's promotion library (com.weather.lib), which no registry serves.
 * It shows nothing and answers false, so the app's own exit dialog runs; the closed flag is kept.
 */
public class ExitPrompt {

	private static boolean closed;

	public static boolean show(Activity activity, int type, String email, String appName) {
		return false;
	}

	public static boolean isClosed() {
		return closed;
	}

	public static void setClosed(boolean isClosed) {
		closed = isClosed;
	}
}
