/*
 * Tests of the current-location flow, each starting StandInServer at the app's server_url and
 * stopping it in finally. The GPS cases drive LocationService by hand: deliverFix passes it a
 * Location and then runs the FetchAddressIntentService it started, because Robolectric only
 * records started services. The IP cases answer the permission request with a denial. Results are
 * read back through ApplicationModules, PreferenceHelper and the on-screen title.
 */
package com.weather.with.background.widget;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.standin.Places;
import com.weather.standin.StandInServer;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.fragments.HomeWeatherFragment;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.service.FetchAddressIntentService;
import com.weather.with.background.widget.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Current location: a GPS fix named by the address lookup, and the IP lookup. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Pops recorded service starts, discarding other services, until it reaches one for the given
	 * class, and returns null once the record is empty; each call consumes what it skips, so call
	 * order matters.
	 */
	private Intent nextService(Class<?> service) {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
		return intent;
	}

	/** Hands a fix to the service as the device would, and runs the address lookup it starts. */
	private void deliverFix(LocationService service, double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		service.onLocationChanged(fix);
		// handleIntent runs onHandleIntent on the test thread, so the lookup has run by the time
		// deliverFix returns.
		Robolectric.buildIntentService(FetchAddressIntentService.class, nextService(FetchAddressIntentService.class)).create().handleIntent();
	}

	private Address currentAddress() {
		return ApplicationModules.getCurrentAddress(app);
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
	}

	/**
	 * Two places with the current-location switch on; in the last test this yields five pager
	 * pages, three real ones plus two mirrors.
	 */
	private void savePlacesWithCurrentLocation() {
		AppFixture.savePlaces(AppFixture.place("Paris, France", 48.86, 2.35), AppFixture.place("London, United Kingdom", 51.51, -0.13));
		PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
	}

	@Test
	public void gpsFixNearAPlaceEndsWithThatPlacePageFirst() throws Exception {
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		try {
			// Grants both permissions and turns GPS on at both provider and settings level before
			// the home screen starts.
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
			savePlacesWithCurrentLocation();
			// The start gets a current address at 1,1, so the latitude 52.5 asserted below can
			// only come from the new fix.
			PreferenceHelper.saveObjectSPR(AppFixture.place("Old place", 1, 1), "KEY_OBJECT_ADDRESS", app);
			final MainActivity main = AppFixture.startHome().get();
			// Moves to the last real page, so the later check for position 1 proves the app moved
			// back.
			main.getViewPager().setCurrentItem(3);
			while (shadowOf(app).getNextStartedService() != null) ;

			main.findViewById(R.id.ivLocation).performClick();
			// Runs onStartCommand with flags 0 and start id 1, the way the system starts the
			// service.
			LocationService service = Robolectric.buildService(LocationService.class, nextService(LocationService.class)).create().startCommand(0, 1).get();
			// The wait below succeeds only if the address lookup names 52.5, 13.41 "Berlin,
			// Germany".
			deliverFix(service, 52.5, 13.41);

			assertTrue(Waits.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return title(main).equals("Berlin, Germany");
				}
			}, 5000));
			// Position 1 is the first real page, since page 0 mirrors the last place.
			assertEquals(1, main.getViewPager().getCurrentItem());
			assertEquals(52.5, currentAddress().getGeometry().getLocation().getLat(), 0);
			// The current place takes slot 0 of the saved list, ahead of Paris and London.
			assertEquals("Berlin, Germany", ApplicationModules.getAddressList(app).get(0).getFormatted_address());
		} finally {
			server.stop();
		}
	}

	@Test
	public void offlineFixIsNamedFromThePlaceSavedForTheSameRoundedCoordinates() throws Exception {
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		// Built without an intent or a start command, because the test calls onLocationChanged
		// directly.
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		try {
			deliverFix(service, 48.85, 2.36);
			assertTrue(Waits.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The wait ends once the online lookup has stored an entry under "48.85,2.36"
					// in GEO_PLACES.
					return SharedPreference.getString(app, "GEO_PLACES", "{}").contains("48.85,2.36");
				}
			}, 5000));
		} finally {
			server.stop();
		}
		// With the server already stopped and no active network, the second name can only come
		// from the stored entry.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// 48.85004 rounds to the same 48.85 as the first fix, so the stored name is reused, while
		// the saved latitude keeps the unrounded value.
		deliverFix(service, 48.85004, 2.36);
		// Naming offline needs no server, so a fixed 200 ms wait is used instead of polling.
		Waits.run(200);
		assertEquals("Ile-de-France, France", currentAddress().getFormatted_address());
		assertEquals(48.85004, currentAddress().getGeometry().getLocation().getLat(), 0);
	}

	@Test
	public void deniedPermissionLooksUpTheLocationByIp() throws Exception {
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		try {
			savePlacesWithCurrentLocation();
			// A located current address keeps the start from asking the IP service itself.
			PreferenceHelper.saveObjectSPR(AppFixture.place("Old place", 1, 1), "KEY_OBJECT_ADDRESS", app);
			final MainActivity main = AppFixture.startHome().get();
			// No IP lookup has run yet, so the city list starts empty; the filled list checked
			// later proves that the denial caused the lookup.
			assertTrue(ApplicationModules.getInstance().getLocalCities(app).isEmpty());

			main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED,
					PackageManager.PERMISSION_DENIED});
			assertTrue(Waits.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					HomeWeatherFragment page = AppFixture.shownPage(main);
					// Both the title and a filled temperature on the visible page must appear,
					// because the title alone can show before the weather.
					return title(main).equals("Hanoi,Vietnam") && page != null
							&& ((TextView) page.getView().findViewById(R.id.tvTemperature)).getText().length() > 0;
				}
			}, 8000));
			// 21.03 is the latitude of the IP answer, which replaces the saved 1,1.
			assertEquals(21.03, currentAddress().getGeometry().getLocation().getLat(), 0);
			// The denial leaves the current-location switch on.
			assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
			assertEquals("Vietnam", ApplicationModules.getInstance().getLocalCities(app).get(0).country_name);
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedIpLookupShowsTheSavedPlacesAndTheError() throws Exception {
		// A table without the loopback range: the IP service answers 404.
		StandInServer server = StandInServer.start(URI.create(app.getString(R.string.server_url)).getPort(),
				Places.parse("Paris\tIle-de-France\tFrance\tFR\t48.86\t2.35\tEurope/Paris\t10.5.0.0/16\n"));
		try {
			savePlacesWithCurrentLocation();
			MainActivity main = AppFixture.startHome().get();
			// Gives the failed lookup and its toast one more second.
			Waits.run(1000);

			// Nothing was saved before the start here, and the failed lookup stores no current
			// address.
			assertNull(currentAddress());
			assertEquals("Paris, France", title(main));
			// Three real pages plus two mirror pages: 3 + 2 = 5.
			assertEquals(5, main.getViewPager().getAdapter().getCount());
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Error"));
			// A dialog was shown but is closed by now, which leaves the toast as the only visible
			// error.
			assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		} finally {
			server.stop();
		}
	}
}
