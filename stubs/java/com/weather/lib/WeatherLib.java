package com.weather.lib;

import android.content.Context;

/**
 * Plain stand-in for the maker's promotion library (com.weather.lib), which no registry serves.
 * It promotes nothing.
 */
public class WeatherLib {

	public static void init(Context context) {
	}
}
