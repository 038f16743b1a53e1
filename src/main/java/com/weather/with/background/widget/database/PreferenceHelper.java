/*
 * Wraps Android SharedPreferences for booleans, strings, ints and Gson-serialized objects.
 * Booleans live in a separate preference file named after each key, so saveBooleanSPR and
 * getBooleanSPR must be used together. The other methods use the app's default shared preferences.
 * Each save calls commit, which writes synchronously.
 */
package com.weather.with.background.widget.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class PreferenceHelper {


	private static String TAG = "PreferenceHelper";

	/**
	 * Key under which setRadarType stores the radar choice; getRadarType returns "TEMPERATURE"
	 * when none has been saved.
	 */
	private static final String RADAR_TYPE = "RADAR_TYPE";

	private static final String PREFERENCE_NAME = "preference";
	private static Context context;

	private PreferenceHelper() {
	}

	private static SharedPreferences getPreference() {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Opens a preference file named keySPR and stores the value under that same key inside it.
	 */
	public static void saveBooleanSPR(String keySPR, boolean value, Context context) {
		SharedPreferences pref = context.getSharedPreferences(keySPR, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(keySPR, value);
		editor.commit();

	}

	/**
	 * Returns false when the key was never saved.
	 */
	public static boolean getBooleanSPR(String keySPR, Context context) {
		SharedPreferences pref = context.getSharedPreferences(keySPR, Context.MODE_PRIVATE);
		return pref.getBoolean(keySPR, false);
	}

	public static void saveStringSPR(String keySPR, String value, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(keySPR, value);
		editor.commit();
	}

	/**
	 * The object is stored as its Gson JSON text; read it back with getObjectSPR and the same key
	 * and type.
	 */
	public static void saveObjectSPR(Object obj, String keySPR, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		Gson gson = new Gson();
		String json = gson.toJson(obj);
		editor.putString(keySPR, json);
		editor.commit();
	}

	/**
	 * Only JsonSyntaxException is caught; on it the stack trace is printed and null is returned.
	 */
	public static Object getObjectSPR(String keySPR, Type type, Context context) {
		Object obj = null;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Gson gson = new Gson();
			String json = settings.getString(keySPR, "");
			obj = gson.fromJson(json, type);

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Returns the string "fail" when the key is absent.
	 */
	public static String getStringKey(String keySPR, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(keySPR, "fail");
	}

	public static void saveIntSPR(String keySPR, int num, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(keySPR, num);
		editor.commit();
	}

	/**
	 * Returns 0 when the key is absent.
	 */
	public static int getIntSPR(String keySPR, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt(keySPR, 0);
	}

	public static void saveApiKeyFindLocation(Context context, String apiKey) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("API_KEY", apiKey);
		editor.commit();
	}

	/**
	 * Returns an empty string when no key has been saved.
	 */
	public static String getApiKeyFindLocation(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("API_KEY", "");
	}

	public static String getRadarType(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(RADAR_TYPE, "TEMPERATURE");
	}

	public static void setRadarType(Context context, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(RADAR_TYPE, value);
		editor.commit();
	}
}
