/*
 * Feeds the bundled city assets through PlaceRepository and reads them back from
 * ApplicationModules. It checks the famous-city list and the local-city list of every country in
 * AppConstants.COUNTRIES.
 */
package com.weather.with.background.widget.utils;

import android.content.Context;

import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.models.FamousCity;
import com.weather.with.background.widget.models.LocalCity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssetCitiesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void famousCitiesParseIntoTheStoredList() {
		// The asset text is read first and then inserted, so these checks cover the parser and the
		// store together.
		PlaceRepository.insertFamousCities(context, WeatherUtils.readAssetText(context, "Famous_Cities"));
		List<FamousCity> cities = ApplicationModules.getInstance().getFamousCities(context);
		assertTrue(cities.size() >= 10);
		FamousCity hanoi = null;
		for (FamousCity city : cities) {
			// A later entry with the same address_name replaces an earlier match.
			if (city.address_name.equals("Hanoi, Vietnam")) hanoi = city;
		}
		assertEquals(21.03, hanoi.latitude, 0.01);
		assertEquals(105.85, hanoi.longitude, 0.01);
		// search_name holds the address in lower case.
		assertEquals("hanoi, vietnam", hanoi.search_name);
	}

	@Test
	public void everyCountryHasLocalCitiesThatParse() {
		for (String country : AppConstants.COUNTRIES) {
			// The country name is lowercased before the local-city data is looked up.
			PlaceRepository.insertLocalCities(context, WeatherUtils.getLocalCitiesData(context, country.toLowerCase()));
			List<LocalCity> cities = ApplicationModules.getInstance().getLocalCities(context);
			// The country is the failure message, so a failing assertion names the country whose
			// data failed.
			assertTrue(country, cities.size() >= 3);
			for (LocalCity city : cities) {
				// Every coordinate must lie within the valid ranges of ±90 latitude and ±180
				// longitude.
				assertTrue(country, Math.abs(city.latitude) <= 90 && Math.abs(city.longitude) <= 180);
			}
		}
	}
}
