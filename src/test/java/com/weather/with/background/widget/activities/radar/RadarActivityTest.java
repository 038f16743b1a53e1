/*
 * Exercises RadarActivity through its WebView page, reading the HTML last passed to
 * loadDataWithBaseURL and checking the coordinates, overlay and metric in it. It covers
 * next/previous across the saved places, the layer menu with and without a network, the units
 * dialog opened from the radar drawer, and the result handed back to MainActivity. Every test
 * starts with Paris then London saved. The tap helper idles the main looper after each click so
 * reloads posted by a click have run before the page is read.
 */
package com.weather.with.background.widget.activities.radar;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.LayoutFit;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.SettingActivityTest;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.fragments.NavigationDrawerFragment2;
import com.weather.with.background.widget.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radar screen: the map page of a place, next/previous, the layer menu, units and the way back. */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void savePlaces() {
		// The order matters: Paris is place one and London place two, and wrap-around and the home
		// page index depend on it.
		AppFixture.savePlaces(AppFixture.place("Paris, France", 48.86, 2.35), AppFixture.place("London, United Kingdom", 51.51, -0.13));
	}

	/** The page the WebView was last given. */
	private static String page(RadarActivity radar) {
		// Only the data field of the last loadDataWithBaseURL call is kept, so each reload
		// replaces what earlier assertions saw.
		return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadDataWithBaseURL().data;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The radar screen as MainActivity opens it for London. */
	private RadarActivity openForLondon() {
		// Opens the activity the way the home screen does, passing a key built from London's
		// coordinates as ADDRESS_ID.
		Intent intent = new Intent(app, RadarActivity.class).putExtra("ADDRESS_ID", WeatherUtils.buildLocationKey(51.51, -0.13));
		return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
	}

	@Test
	public void radarOfTheSecondPlaceLoadsItsCoordinatesWithTheStoredLayer() throws Exception {
		MainActivity main = AppFixture.startHome().get();
		// The test expects page 2 of the home pager to show London; the last test asserts the same
		// index after returning from the radar.
		main.getViewPager().setCurrentItem(2);
		Waits.run(200);
		tap(AppFixture.shownPage(main).getView().findViewById(R.id.btn_radar_address));

		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Rebuilds the radar from the exact intent MainActivity started for a result, so the
		// extras are the ones the app sends.
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		assertTrue(page(radar).contains("lat: 51.51, lon: -0.13,"));
		// With no stored layer, the page uses the temperature overlay in Celsius.
		assertTrue(page(radar).contains("W.setOverlay('temp');"));
		assertTrue(page(radar).contains("setMetric('°C')"));
		assertEquals("London, United Kingdom", text(radar, R.id.tv_address_radar));
		assertEquals("Temperature", text(radar, R.id.tv_type_radar));
		assertTrue(radar.getSupportFragmentManager().findFragmentByTag("TAG_NAVIGATION_MENU") instanceof NavigationDrawerFragment2);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headerShowsThePlaceAndLayerBesideItsButtonsOnAPhone() {
		AppFixture.savePlaces(AppFixture.place("Mumbai,India", 19.08, 72.88));
		Intent intent = new Intent(app, RadarActivity.class).putExtra("ADDRESS_ID", WeatherUtils.buildLocationKey(19.08, 72.88));
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		assertEquals("Mumbai,India", text(radar, R.id.tv_address_radar));
		assertEquals("Temperature", text(radar, R.id.tv_type_radar));
		assertEquals(Collections.emptyList(), LayoutFit.cut((View) radar.findViewById(R.id.tv_address_radar).getParent().getParent()));
	}

	@Test
	public void nextAndPreviousWrapAround() {
		RadarActivity radar = openForLondon();
		// London is the last place, so next wraps to Paris; previous then wraps back to London.
		tap(radar.findViewById(R.id.iv_next_radar));
		assertTrue(page(radar).contains("lat: 48.86, lon: 2.35,"));
		assertEquals("Paris, France", text(radar, R.id.tv_address_radar));

		tap(radar.findViewById(R.id.iv_previous_radar));
		assertTrue(page(radar).contains("lat: 51.51, lon: -0.13,"));
	}

	@Test
	public void pickedLayerIsStoredAndLoadedButNotOffline() {
		RadarActivity radar = openForLondon();
		tap(radar.findViewById(R.id.btn_drop_menu_radar));
		RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
		// The layer menu lists 8 entries, and row 1 is the rain-and-snow layer.
		assertEquals(8, menu.getAdapter().getItemCount());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Removes the active network, keeping the old one to restore. The tap must then only toast
		// and leave TEMPERATURE stored.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(menu.getChildAt(1).findViewById(R.id.view_type_radar_item));
		assertEquals(radar.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals("TEMPERATURE", PreferenceHelper.getRadarType(app));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		tap(menu.getChildAt(1).findViewById(R.id.view_type_radar_item));
		assertEquals("RAIN_SNOW", PreferenceHelper.getRadarType(app));
		assertTrue(page(radar).contains("W.setOverlay('rain');"));
		assertEquals(radar.getString(R.string.lbl_rain_snow), text(radar, R.id.tv_type_radar));
	}

	@Test
	public void pressureLayerUsesHectopascalUntilMmHgIsChosenInTheDialog() throws Exception {
		// Stored before the activity starts, so the first page already uses the pressure overlay,
		// in hPa.
		PreferenceHelper.setRadarType(app, "PRESSURE");
		RadarActivity radar = openForLondon();
		assertTrue(page(radar).contains("W.overlays.pressure.setMetric('hPa');"));
		tap(radar.findViewById(R.id.ll_unit_settings));
		// Gives the units dialog fragment time to be added under the tag "dialog".
		Waits.run(700);
		Dialog dialog = ((DialogFragment) radar.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		tap(dialog.findViewById(R.id.rl_pressure_format));
		// Row 0 of the pressure list is mmHg, and Done reloads the page with it.
		SettingActivityTest.pickListItem(0);
		tap(dialog.findViewById(R.id.btn_done));
		assertTrue(page(radar).contains("W.overlays.pressure.setMetric('mmHg');"));
	}

	@Test
	public void fahrenheitFromTheRadarDrawerReloadsThePage() throws Exception {
		RadarActivity radar = openForLondon();
		tap(radar.findViewById(R.id.ll_unit_settings));
		Waits.run(700);
		DialogFragment dialog = (DialogFragment) radar.getSupportFragmentManager().findFragmentByTag("dialog");
		((ToggleButton) dialog.getDialog().findViewById(R.id.tg_temperature)).setChecked(true);
		tap(dialog.getDialog().findViewById(R.id.btn_done));
		assertTrue(page(radar).contains("W.overlays.temp.setMetric('°F');"));
	}

	@Test
	public void backReturnsTheShownPlaceAndTheHomeScreenScrollsToIt() throws Exception {
		MainActivity main = AppFixture.startHome().get();
		// Opening the radar from the home screen shows the first place, Paris; next moves to
		// London.
		tap(main.findViewById(R.id.llWeatherRadar));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
		tap(radar.findViewById(R.id.iv_next_radar));

		radar.onBackPressed();
		assertTrue(radar.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
		assertEquals("London, United Kingdom", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
		// Delivers the radar's result to MainActivity, which is expected to scroll to London's
		// page, index 2, and retitle it.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(radar).getResultIntent());
		Waits.run(200);
		assertEquals(2, main.getViewPager().getCurrentItem());
		assertEquals("London, United Kingdom", text(main, R.id.tvTitle));
	}
}
