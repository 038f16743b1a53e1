/*
 * Exercises the forecast detail views reached from a home page that shows one saved place, Hanoi,
 * fetched from a local server: the current-conditions and weather-detail dialogs, the 48-hour and
 * 8-day lists, one day's hours loaded from the server and then from the cache, and an hour's own
 * dialog. Each test first calls start or startInOtherUnits. These open the home screen through
 * HomeScreenTest.home and fill main, page and hanoi. Expected texts are built from hanoi, the
 * forecast as the app cached it, so they follow whatever data the server returns. Views are found
 * by id in the page, the activity or the latest dialog, and frames lets lists and fragment changes
 * settle before they are read.
 */
package com.weather.with.background.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.utility.SharedPreference;
import com.weather.standin.StandInServer;
import com.weather.with.background.widget.fragments.NavigationDrawerFragment;
import com.weather.with.background.widget.fragments.WeatherDialogs;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.weather.with.background.widget.HomeScreenTest.cached;
import static com.weather.with.background.widget.HomeScreenTest.celsius;
import static com.weather.with.background.widget.HomeScreenTest.frames;
import static com.weather.with.background.widget.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The forecast detail jobs from a home page with the stand-in's forecast. The "more" links
 * show only when a text is cut off, which Robolectric's text layout never does, so they are
 * clicked as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastDetailTest {

	/**
	 * One test stops this and sets it to null while it checks the cache without a server, which is
	 * why tearDown checks for null.
	 */
	private StandInServer server;
	/**
	 * main, page and hanoi are set only by start, so every test must call start or
	 * startInOtherUnits before using them.
	 */
	private MainActivity main;
	private View page;
	private WeatherEntity hanoi;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(AppFixture.context().getString(R.string.server_url));
		// Only Hanoi is saved, so the shown page is always Hanoi's, and the expected times below
		// are formatted in that place's zone.
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	/** Fahrenheit, 12 h, mph, inches, mmHg and day-first dates, then the home page. */
	private void startInOtherUnits() throws Exception {
		// These are written before start so the home page is built with them. The two flags go to
		// the default shared preferences as the strings "true"; the units and the date format go
		// through SharedPreference.
		PreferenceManager.getDefaultSharedPreferences(AppFixture.context()).edit()
				.putString("KEY_FAHRENHEIT_TEMPERATURE", "true").putString("KEY_FORMAT_TIME_12H", "true").commit();
		SharedPreference.setString(AppFixture.context(), "WIND_SPEED_UNIT", "Mph");
		SharedPreference.setString(AppFixture.context(), "PRECIPITATION_UNIT", "in");
		SharedPreference.setString(AppFixture.context(), "PRESSURE_UNIT", "mmHg");
		SharedPreference.setString(AppFixture.context(), "DATE_FORMAT", "dd/MM/yyyy");
		start();
	}

	private void start() throws Exception {
		// home waits until the page shows a temperature, so hanoi below is read after the first
		// forecast has been cached.
		main = HomeScreenTest.home().get();
		page = AppFixture.shownPage(main).getView();
		hanoi = cached(21.03, 105.85);
	}

	private View dialog() {
		// Throws a NullPointerException if no dialog has been shown yet, so call it only after a
		// click that opens one.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private View listRow(int listId, int position) throws Exception {
		// Frames are drawn first so the list has laid out its rows. getChildAt counts visible
		// rows, which matches the adapter position only while the list is unscrolled.
		frames(main);
		return ((ListView) main.findViewById(listId)).getChildAt(position);
	}

	private static void upIcon(MainActivity main, int toolbarId) throws Exception {
		ViewGroup toolbar = (ViewGroup) main.findViewById(toolbarId);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// Clicks every ImageButton child, which in a toolbar includes its navigation icon,
			// then draws frames so the pop and the drawer change finish.
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		frames(main);
	}

	@Test
	public void moreBesideTheSummaryShowsTheCurrentConditionsInTheSettingsFormats() throws Exception {
		startInOtherUnits();
		page.findViewById(R.id.tv_detail_currently).performClick();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The forecast gives times in seconds while formatTime is given milliseconds, so
		// 1500000000 becomes 1500000000000.
		long time = hanoi.getCurrently().getTime() * 1000L;
		// The date text is a weekday prefix followed by the dd/MM/yyyy format set in
		// startInOtherUnits, and the hour uses the 12-hour pattern.
		assertEquals(WeatherUtils.formatTime(time, "Asia/Ho_Chi_Minh", "EEE.dd/MM/yyyy"), text(dialog(), R.id.tvDate));
		assertEquals(WeatherUtils.formatTime(time, "Asia/Ho_Chi_Minh", "hh:mm a"), text(dialog(), R.id.tvHour));
		// With Fahrenheit chosen the value is only rounded, not converted, so 86.6 shows as 87.
		assertEquals(String.valueOf(Math.round(hanoi.getCurrently().getTemperature())), text(dialog(), R.id.tvTemperature));
		// The wind text is the rounded number followed by a space; the unit is not part of this
		// view's text.
		assertEquals(Math.round(hanoi.getCurrently().getWindSpeed()) + " ", text(dialog(), R.id.tvWindSpeed));
		dialog().findViewById(R.id.iv_close_dialog).performClick();
		assertFalse(shown.isShowing());
	}

	@Test
	public void weatherDetailDialogShowsEveryValueInTheChosenUnits() throws Exception {
		startInOtherUnits();
		page.findViewById(R.id.tv_detail_weather_detail).performClick();
		// Humidity comes as a fraction, so 0.83 shows as 83%.
		assertEquals(Math.round(hanoi.getCurrently().getHumidity() * 100) + "%", text(dialog(), R.id.tvHumidity));
		assertTrue(text(dialog(), R.id.tv_chance_of_rain).endsWith("%"));
		// The pattern keeps up to six decimals with no trailing zeros, so 0.0123 shows as "0.0123
		// in".
		assertEquals(new java.text.DecimalFormat("#0.######").format(hanoi.getCurrently().getPrecipIntensity()) + " in",
				text(dialog(), R.id.tvPrecipitation));
		assertEquals(String.valueOf(Math.round(hanoi.getCurrently().getApparentTemperature())), text(dialog(), R.id.tvWillHome));
		assertEquals(String.valueOf(Math.round(hanoi.getCurrently().getDewPoint())), text(dialog(), R.id.tvDewPoint));
		// Pressure comes in mbar and is converted before rounding, since mmHg was chosen.
		assertEquals(Math.round(WeatherUtils.mbarToMmHg(hanoi.getCurrently().getPressure())) + " mmHg", text(dialog(), R.id.tvPressure));
		// Sunset is taken from the first day of the daily forecast and shown in the 12-hour
		// pattern.
		assertEquals(WeatherUtils.formatTime(hanoi.getDaily().getData().get(0).getSunsetTime() * 1000L,
				"Asia/Ho_Chi_Minh", "hh:mm a"), text(dialog(), R.id.tvSunset));
		assertTrue(text(dialog(), R.id.tvCloudCover).endsWith("%"));
		assertFalse(text(dialog(), R.id.tv_moon_phases).isEmpty());
	}

	@Test
	public void moreHoursAndATapOnAnHourOpenThe48HoursWithAnUpIconAndTheDrawerLocked() throws Exception {
		start();
		// Default units apply here, so the hourly row shows the temperature converted to Celsius.
		page.findViewById(R.id.llMoreHour).performClick();
		View first = listRow(R.id.lvHour, 0);
		assertEquals(48, ((ListView) main.findViewById(R.id.lvHour)).getAdapter().getCount());
		DataHour hour = hanoi.getHourly().getData().get(0);
		assertEquals(celsius(hour.getTemperature()), text(first, R.id.tvTemperature));
		// While the pushed list is shown the drawer cannot be opened; the up icon pops the list
		// and unlocks the drawer.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
		upIcon(main, R.id.toolbar_hourly);
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));

		((RecyclerView) page.findViewById(R.id.rvHour)).getChildAt(3).performClick();
		// Tapping the fourth hour on the home page must open the same 48-row list.
		frames(main);
		assertEquals(48, ((ListView) main.findViewById(R.id.lvHour)).getAdapter().getCount());
	}

	@Test
	public void oneDetailDialogShowsADayThenAnHourWithTheHoursTemperature() throws Exception {
		start();
		WeatherDialogs dialogs = new WeatherDialogs();
		// One WeatherDialogs object is used first for a day and then for an hour; the check is
		// that the hour's temperature view is visible after the day was shown.
		dialogs.showHourlyDialog(main, hanoi.getDaily().getData().get(0), null, 0, "Asia/Ho_Chi_Minh");
		dialogs.showHourlyDialog(main, null, hanoi.getHourly().getData().get(0), 0, "Asia/Ho_Chi_Minh");
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.tvTemperature).getVisibility());
	}

	@Test
	public void moreDaysOpensThe8DaysWithMilesPerHourShownAsMph() throws Exception {
		startInOtherUnits();
		// The daily list reads the Fahrenheit, mph and mmHg settings from startInOtherUnits; list
		// row 1 is the forecast's second day.
		page.findViewById(R.id.llMoreDay).performClick();
		View second = listRow(R.id.lvDay, 1);
		assertEquals(8, ((ListView) main.findViewById(R.id.lvDay)).getAdapter().getCount());
		DataDay day = hanoi.getDaily().getData().get(1);
		assertEquals(WeatherUtils.getDayName(day.getTime(), "Asia/Ho_Chi_Minh", main), text(second, R.id.tvDateHourly));
		assertEquals(String.valueOf(Math.round(day.getTemperatureMax())), text(second, R.id.tvMaxTemperature));
		// The unit is shown in lower case as "mph", even though the setting is stored as "Mph".
		assertEquals(Math.round(day.getWindSpeed()) + " mph", text(second, R.id.tvWidSpeed));
		assertEquals(Math.round(WeatherUtils.mbarToMmHg(day.getPressure())) + " mmHg", text(second, R.id.tvPressure));
	}

	@Test
	public void aDayNameOpensThatDaysHoursFromTheServerThenFromTheCache() throws Exception {
		start();
		RecyclerView days = (RecyclerView) page.findViewById(R.id.rvDay);
		long time = hanoi.getDaily().getData().get(2).getTime();
		// Day 2 is not yet cached, so its hours are fetched from the server, and 1500 ms is waited
		// for the reply.
		days.getChildAt(2).findViewById(R.id.tv_day_of_week).performClick();
		Waits.run(1500);
		assertEquals(48, ((ListView) main.findViewById(R.id.lvHour)).getAdapter().getCount());
		// The hours are cached under the day's time and the place's coordinates. A day time of
		// 1500000000 gives the key part "1500000000_21.03,105.85".
		assertTrue(SharedPreference.getString(main, "HOURLY_WEATHER_DATA_BY_TIME", "").contains(time + "_21.03,105.85"));
		String firstHour = text(listRow(R.id.lvHour, 0), R.id.tvTimeHour);
		// Without the 12-hour setting, the first hour of the day reads "00:00".
		assertEquals("00:00", firstHour);
		HomeScreenTest.back(main);

		// Nulling the server keeps tearDown from stopping it twice; the same day must now come
		// from the cache alone.
		server.stop();
		server = null;
		days.getChildAt(2).findViewById(R.id.tv_day_of_week).performClick();
		frames(main);
		assertEquals(48, ((ListView) main.findViewById(R.id.lvHour)).getAdapter().getCount());
		HomeScreenTest.back(main);

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and day 3 never fetched, the list gets no adapter and a toast
		// reports the missing network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		days.getChildAt(3).findViewById(R.id.tv_day_of_week).performClick();
		frames(main);
		assertNull(((ListView) main.findViewById(R.id.lvHour)).getAdapter());
		assertEquals(main.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreOnAnHourRowShowsThatHoursDetailInTheChosenUnits() throws Exception {
		startInOtherUnits();
		page.findViewById(R.id.llMoreHour).performClick();
		// Row 1's detail link opens that hour's dialog, whose texts must match both the forecast
		// and the row itself.
		listRow(R.id.lvHour, 1).findViewById(R.id.tv_detail_weather_item).performClick();
		DataHour hour = hanoi.getHourly().getData().get(1);
		assertEquals(String.valueOf(Math.round(hour.getTemperature())), text(dialog(), R.id.tvTemperature));
		assertEquals(WeatherUtils.formatTime(hour.getTime() * 1000L, "Asia/Ho_Chi_Minh", "hh:mm a"), text(dialog(), R.id.tvTimeHour));
		assertEquals(Math.round(hour.getWindSpeed()) + " mph", text(dialog(), R.id.tvWidSpeed));
		// The dialog and the row must format wind speed the same way.
		assertEquals(text(listRow(R.id.lvHour, 1), R.id.tvWidSpeed), text(dialog(), R.id.tvWidSpeed));
		assertEquals(Math.round(WeatherUtils.mbarToMmHg(hour.getPressure())) + " mmHg", text(dialog(), R.id.tvPressure));
	}
}
