/*
 * Fixes the results of WeatherUtils: unit conversions, the location key, the date pattern and day
 * formatting, and the mappings from codes, phases and bearings to resources and names. The date
 * test writes DATE_FORMAT through SharedPreference to show that the setting replaces the default
 * pattern.
 */
package com.weather.with.background.widget.utils;

import android.content.Context;

import com.utility.SharedPreference;
import com.weather.with.background.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void unitConversionsGiveKnownValues() {
		// 32 °F and 212 °F are the freezing and boiling points, and −40 is the same in both
		// scales.
		assertEquals(0, WeatherUtils.fahrenheitToCelsius(32), 1e-9);
		assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
		assertEquals(-40, WeatherUtils.celsiusToFahrenheit(-40), 1e-9);
		// Worked: 10 mph × 1.609 = 16.09 km/h, and 10 × 0.447 = 4.47 m/s.
		assertEquals(16.09, WeatherUtils.mphToKmh(10), 0.005);
		assertEquals(4.47, WeatherUtils.mphToMs(10), 0.005);
		assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
		// Worked: 1013 mbar × 0.75006 ≈ 759.8 mmHg.
		assertEquals(759.8, WeatherUtils.mbarToMmHg(1013), 0.05);
	}

	@Test
	public void theLocationKeyIsLatitudeCommaLongitude() {
		// The key is the two numbers joined by a bare comma; a negative sign is kept.
		assertEquals("21.03,105.85", WeatherUtils.buildLocationKey(21.03, 105.85));
		assertEquals("-33.87,151.21", WeatherUtils.buildLocationKey(-33.87, 151.21));
	}

	@Test
	public void theDatePatternFollowsTheSetting() {
		// With no DATE_FORMAT saved, the default pattern is MM/dd/yyyy.
		assertEquals("MM/dd/yyyy", WeatherUtils.getDateFormat(context));
		SharedPreference.setString(context, "DATE_FORMAT", "yyyy/MM/dd");
		assertEquals("yyyy/MM/dd", WeatherUtils.getDateFormat(context));
		// 2023-11-14 22:13:20 UTC is already the 15th in Hanoi.
		assertEquals("Wed", WeatherUtils.formatTime(1700000000000L, "Asia/Ho_Chi_Minh", "EEE"));
		assertEquals("Tuesday", WeatherUtils.getDayName(1700000000L, "Europe/London", context));
	}

	@Test
	public void iconCodesPhasesAndBearingsMapToTheirResources() {
		assertEquals(R.drawable.ic_partly_cloudy_night_max, WeatherUtils.getWeatherIcon("partly-cloudy-night"));
		// An empty icon code falls back to the cloudy icon, and a null background falls back to
		// bg1.
		assertEquals(R.drawable.ic_cloudy_max, WeatherUtils.getWeatherIcon(""));
		assertEquals(R.drawable.bg1, WeatherUtils.getBackgroundResource(null));
		assertEquals("Full Moon", WeatherUtils.getMoonPhaseName(0.5, context));
		// 0.5 maps to a full moon, and 0.97, close to 1, maps back to a new moon.
		assertEquals("New Moon", WeatherUtils.getMoonPhaseName(0.97, context));
		assertEquals("Waxing Crescent", WeatherUtils.getMoonPhaseName(0.12, context));
		// 350° is within the north sector, and 225° is exactly southwest.
		assertEquals("N", WeatherUtils.getWindDirection(350, context));
		assertEquals("SW", WeatherUtils.getWindDirection(225, context));
		// A null precipitation type is named as rain.
		assertEquals("Rain", WeatherUtils.getPrecipTypeName(context, null));
		assertEquals("Mostly Cloudy", WeatherUtils.translateSummary("Mostly Cloudy", context));
		// Summaries are passed through as given in these cases, including a free sentence.
		assertEquals("Drizzle until noon.", WeatherUtils.translateSummary("Drizzle until noon.", context));
		// Text that is not a forecast gives null instead of an exception.
		assertNull(WeatherUtils.parseWeather("not a forecast"));
	}
}
