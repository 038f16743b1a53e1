/*
 * Test helpers that set app state through the app's own storage and run the home screen under
 * Robolectric. place builds an Address that has only a name and coordinates. savePlaces writes the
 * places and the remembered first-run flag, and the tests call it before startHome. shownPage
 * finds the page currently visible in the pager.
 */
package com.weather.with.background.widget;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.fragments.HomeWeatherFragment;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.location.Geometry;
import com.weather.with.background.widget.models.location.Location;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Saved places and a started home screen, as the app leaves them after its first run. */
public class AppFixture {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static Address place(String name, double latitude, double longitude) {
		Address address = new Address();
		address.setFormatted_address(name);
		address.setGeometry(new Geometry(new Location(latitude, longitude)));
		return address;
	}

	/** Saves the places in that order, with the first-run settings already remembered. */
	public static void savePlaces(Address... places) {
		Preference.saveDataBase(context(), Arrays.asList(places));
		// Stored as the string "true", not as a boolean.
		PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
	}

	/** Starts MainActivity and runs it until its pager is set up (1 s after onCreate). */
	public static ActivityController<MainActivity> startHome() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// 1600 ms leaves 600 ms beyond the 1 s pager delay.
		Waits.run(1600);
		return home;
	}

	/** The page the pager shows. */
	public static HomeWeatherFragment shownPage(MainActivity main) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			// Several HomeWeatherFragments can be attached at once, so the visible hint picks out
			// the shown one.
			if (fragment instanceof HomeWeatherFragment && fragment.getUserVisibleHint()) {
				return (HomeWeatherFragment) fragment;
			}
		}
		// Null when no page is visible yet.
		return null;
	}
}
