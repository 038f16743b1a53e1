/*
 * Robolectric tests that drive the two home-screen widget providers end to end against a
 * StandInServer. Each test saves places through AppFixture and adds one widget with add. It then
 * calls refreshUntilShown, which runs every queued WidgetService start and waits until the widget
 * names the place and shows a temperature. Assertions read texts from the views the shadow
 * AppWidgetManager holds and compare temperatures with the cached forecast, converted by celsius.
 * The server, the widget host and the single WidgetService controller are shared fields, set up
 * and torn down around each test.
 */
package com.weather.with.background.widget.widgets;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.weather.standin.StandInServer;
import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.LayoutFit;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.activities.SettingActivity;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.service.WidgetService;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.widgets.hourly.WidgetDailyService;
import com.weather.with.background.widget.widgets.hourly.WidgetHourlyDailyProvider;
import com.weather.with.background.widget.widgets.hourly.WidgetHourlyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	/**
	 * Shadow of the app's AppWidgetManager: it creates widgets and holds the views they are drawn
	 * into, which text and list look up on every call.
	 */
	private ShadowAppWidgetManager host;
	/**
	 * Created on the first WidgetService start that refreshUntilShown sees and reused for later
	 * starts in the same test; destroyed in tearDown.
	 */
	private ServiceController<WidgetService> service;

	@Before
	public void setUp() throws Exception {
		// Started on the app's own server_url string, so requests to that address are answered
		// during the test; stopped in tearDown.
		server = StandInServer.start(app.getString(R.string.server_url));
		WidgetStorage.resetWidgetState(app);
		// These static collections are cleared as well, so no widget ids left from an earlier test
		// carry into this one.
		WidgetStorage.pendingAddressKeys.clear();
		WidgetStorage.hourlyNextPageIds.clear();
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		server.stop();
	}

	@Test
	public void currentWeatherWidgetFetchesItsPlaceAndNextSwitchesToTheSecond() throws Exception {
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85), AppFixture.place("Paris, France", 48.85, 2.35));
		int id = add(WidgetProvider.class, WidgetHourlyDailyProvider.class, R.layout.view_widget);
		// Until a WidgetService run has happened, the widget shows "--" for its place.
		assertEquals("--", text(id, R.id.tv_widget_address_name));

		refreshUntilShown(id, "Hanoi, Vietnam");
		WeatherEntity hanoi = cached(21.03, 105.85);
		assertEquals("Asia/Ho_Chi_Minh", hanoi.getTimezone());
		// The cached temperature is Fahrenheit, and with no unit set the widget shows Celsius.
		// Rounding comes first, so 70.6 becomes 71 and then 22, where converting 70.6 directly
		// would give 21.
		assertEquals(celsius(Math.round(hanoi.getCurrently().getTemperature())), text(id, R.id.tv_widget_temperature));
		assertEquals("C", text(id, R.id.tv_widget_temp_unit));

		// A click on a host view fires its pending intent. Idling the main looper delivers the
		// resulting broadcast, and refreshUntilShown then runs any service starts it queued.
		host.getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		refreshUntilShown(id, "Paris, France");
		assertEquals(celsius(Math.round(cached(48.85, 2.35).getCurrently().getTemperature())), text(id, R.id.tv_widget_temperature));

		host.getViewFor(id).findViewById(R.id.ll_widget).performClick();
		// The tap on the widget body opens SettingActivity, naming the widget's current place,
		// which is Paris after the Next tap.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Paris, France", open.getStringExtra("KEY_LOCATION_WIDGET"));
	}

	@Test
	public void turningFahrenheitOnInTheDrawerRedrawsTheWidget() throws Exception {
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
		int id = add(WidgetProvider.class, WidgetHourlyDailyProvider.class, R.layout.view_widget);
		refreshUntilShown(id, "Hanoi, Vietnam");

		MainActivity main = AppFixture.startHome().get();
		// Toggling Fahrenheit on the home screen must redraw the existing widget without another
		// WidgetService run; the cached value is then shown rounded but unconverted, e.g. 70.6 as
		// 71.
		main.findViewById(R.id.tgTemperature).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("F", text(id, R.id.tv_widget_temp_unit));
		assertEquals(String.valueOf(Math.round(cached(21.03, 105.85).getCurrently().getTemperature())), text(id, R.id.tv_widget_temperature));
	}

	@Test
	public void unknownCurrentLocationIsFoundByIpAndShown() throws Exception {
		// The current location is turned on but unknown, so the widget must find it through the IP
		// lookup the test name refers to.
		PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
		AppFixture.savePlaces(AppFixture.place("Paris, France", 48.85, 2.35));
		int id = add(WidgetProvider.class, WidgetHourlyDailyProvider.class, R.layout.view_widget);
		for (int i = 0; i < 2; i++) { // to Paris and round again to the current location
			host.getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}

		// Only Paris is saved, so this name comes from the lookup, which is why its form differs
		// from the saved names.
		refreshUntilShown(id, "Hanoi,Vietnam");
		assertEquals(celsius(Math.round(cached(21.03, 105.85).getCurrently().getTemperature())), text(id, R.id.tv_widget_temperature));
	}

	@Test
	public void removingTheLastWidgetStopsTheRefreshService() {
		AppFixture.savePlaces(AppFixture.place("Paris, France", 48.85, 2.35));
		add(WidgetProvider.class, WidgetHourlyDailyProvider.class, R.layout.view_widget);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, WidgetService.class);
		// Robolectric reports no running services unless told, so WidgetService is listed as
		// running before the provider is disabled.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		// Although the broadcast names WidgetProvider, Robolectric would also hand it to the other
		// provider; add has already unregistered that one.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, WidgetProvider.class)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void hourlyDailyWidgetListsFiveHoursAndFiveDaysOfItsPlace() throws Exception {
		AppFixture.savePlaces(AppFixture.place("Paris, France", 48.85, 2.35));
		int id = add(WidgetHourlyDailyProvider.class, WidgetProvider.class, R.layout.view_widget_hourly_daily);

		refreshUntilShown(id, "Paris, France");
		WeatherEntity paris = cached(48.85, 2.35);
		assertEquals(celsius(Math.round(paris.getCurrently().getTemperature())), text(id, R.id.tv_widget_temperature));
		AdapterView<?> hours = list(id, R.id.widget_hourly_list);
		AdapterView<?> days = list(id, R.id.widget_daily_list);
		// Each list shows five rows, and rows are built through the adapter, as the host would
		// build them.
		assertEquals(5, hours.getAdapter().getCount());
		assertEquals(5, days.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			DataHour hour = paris.getHourly().getData().get(i);
			assertEquals(celsius(hour.getTemperature()), row(hours, i, R.id.tv_temp_max_item_widget_hourly));
			// Hour times are epoch seconds, so multiplying by 1000 gives milliseconds; labels are
			// expected in the place's zone, Europe/Paris.
			assertEquals(WeatherUtils.formatTime(hour.getTime() * 1000L, "Europe/Paris", "HH:mm"), row(hours, i, R.id.tv_day_item_widget_hourly));
			DataDay day = paris.getDaily().getData().get(i);
			// Row i of the daily list is day i of the forecast, counting from index 0.
			assertEquals(celsius(day.getTemperatureMax()), row(days, i, R.id.tv_temp_max_item_widget_hourly));
			assertEquals(celsius(day.getTemperatureMin()), row(days, i, R.id.tv_temp_min_item_widget_hourly));
		}

		// A tap on an hour row fires the list's template; the host then has the list's factory reload.
		RemoteViewsService.RemoteViewsFactory factory = factory(WidgetHourlyService.class, id);
		// The factory was built before this broadcast, so the page it shows after onDataSetChanged
		// must be kept outside the factory.
		app.sendBroadcast(new Intent(app, WidgetHourlyDailyProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra("com.weather.with.background.widgetWIDGET_ACTION", "com.weather.with.background.widget.WIDGET_HOURLY_NEXT"));
		shadowOf(Looper.getMainLooper()).idle();
		factory.onDataSetChanged();
		View first = factory.getViewAt(0).apply(app, hours);
		// After one Next, the first hourly row moves from hour 0 to hour 5, one page of five rows.
		assertEquals(celsius(paris.getHourly().getData().get(5).getTemperature()), ((TextView) first.findViewById(R.id.tv_temp_max_item_widget_hourly)).getText().toString());
	}

	@Test
	public void dailyListOfAForecastWithFewerThanSixDaysStartsAtItsFirstDay() throws Exception {
		AppFixture.savePlaces(AppFixture.place("Paris, France", 48.85, 2.35));
		int id = add(WidgetHourlyDailyProvider.class, WidgetProvider.class, R.layout.view_widget_hourly_daily);
		refreshUntilShown(id, "Paris, France");
		WeatherEntity paris = cached(48.85, 2.35);
		// subList(4, size).clear() drops day 4 onward, so a seven-day forecast keeps days 0 to 3;
		// the trimmed entity is then written back to the cache.
		paris.getDaily().getData().subList(4, paris.getDaily().getData().size()).clear();
		ApplicationModules.getInstance().saveWeatherData(app, 48.85, 2.35, paris);

		// The factory is built only after the save, so the only forecast it can read is the
		// four-day one.
		View first = factory(WidgetDailyService.class, id).getViewAt(0).apply(app, list(id, R.id.widget_daily_list));
		assertEquals(celsius(paris.getDaily().getData().get(0).getTemperatureMax()), ((TextView) first.findViewById(R.id.tv_temp_max_item_widget_hourly)).getText().toString());
	}

	@Test
	public void openingTheAppFromAWidgetWhileTheCurrentPlaceHasNoNameShowsTheWidgetsPlaceIfSaved() throws Exception {
		PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85), AppFixture.place("Paris, France", 48.85, 2.35));
		// With no active network, the current place stays unnamed, as the test name requires.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A saved widget place opens its own page, here 3; the unsaved Tokyo falls back to page 1.
		assertEquals(3, openFromWidget("Paris, France").getViewPager().getCurrentItem());
		assertEquals(1, openFromWidget("Tokyo, Japan").getViewPager().getCurrentItem());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void currentWeatherWidgetShowsAllItsTextsAndButtonsAtItsMinimumSize() throws Exception {
		assertWholeAtMinimumSize(WidgetProvider.class, WidgetHourlyDailyProvider.class, R.layout.view_widget, R.xml.widget_info);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void hourlyDailyWidgetShowsAllItsTextsAndButtonsAtItsMinimumSize() throws Exception {
		assertWholeAtMinimumSize(WidgetHourlyDailyProvider.class, WidgetProvider.class, R.layout.view_widget_hourly_daily, R.xml.widget_hourly_daily_info);
	}

	// ---- helpers ----

	/**
	 * Adds a widget of the provider. Robolectric hands an explicit broadcast to every manifest
	 * receiver whose filter holds its action, so the other provider would draw into this widget
	 * as well; a device delivers it to the named provider only, so that one is taken out. Views are
	 * rebuilt on each update, as only a fresh apply hosts the remote lists.
	 */
	private int add(Class<? extends AppWidgetProvider> provider, Class<?> other, int layout) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver.getClass() == other) app.unregisterReceiver(wrapper.broadcastReceiver);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Each update then yields a new view, so callers look it up again through getViewFor
		// rather than keep one.
		host.setAlwaysRecreateViewsDuringUpdate(true);
		return host.createWidget(provider, layout);
	}

	/** With two places, so that Prev and Next show, the widget's filled views laid out at its declared minimum size. */
	private void assertWholeAtMinimumSize(Class<? extends AppWidgetProvider> provider, Class<?> other, int layout, int info) throws Exception {
		AppFixture.savePlaces(AppFixture.place("Mumbai,India", 19.08, 72.88), AppFixture.place("Paris, France", 48.85, 2.35));
		int id = add(provider, other, layout);
		refreshUntilShown(id, "Mumbai,India");
		// An empty result is what the test reads as every text and button shown whole at the
		// minimum size declared in the info resource.
		assertEquals(Collections.emptyList(), LayoutFit.cutAtMinimumSize(host.getViewFor(id), info));
	}

	/** The widget's list factory, created by its service as the host asks for it. */
	private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int id) {
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service).create().get()
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Called by hand because a widget host calls onCreate before it asks for rows.
		factory.onCreate();
		return factory;
	}

	/** A widget tap as SettingActivity hands it on to the home screen, once its pager is set up. */
	private MainActivity openFromWidget(String place) throws Exception {
		Intent tap = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", place);
		// SettingActivity forwards the tap by starting the home screen, and that started intent is
		// what MainActivity is built with.
		Intent home = shadowOf(Robolectric.buildActivity(SettingActivity.class, tap).setup().get()).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		Waits.run(1600);
		return main;
	}

	/** Runs the WidgetService starts the widgets asked for until the widget names the place. */
	private void refreshUntilShown(final int id, final String place) throws Exception {
		Intent start;
		// getNextStartedService removes each start from the queue, so a later call sees only
		// starts made since; starts of other services are skipped.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (!WidgetService.class.getName().equals(start.getComponent().getClassName())) continue;
			if (service == null) service = Robolectric.buildService(WidgetService.class, start).create();
			// Every start is delivered with flags 0 and start id 1, through the one controller
			// kept in the service field.
			service.withIntent(start).startCommand(0, 1);
		}
		assertTrue(Waits.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Name and temperature are checked together, so a view that names the place before
				// its weather arrives still counts as not shown.
				return place.equals(text(id, R.id.tv_widget_address_name)) && !text(id, R.id.tv_widget_temperature).isEmpty();
			}
		}, 5000));
	}

	/**
	 * Weather the app stored for these exact coordinates; the tests compare widget texts with it.
	 */
	private WeatherEntity cached(double lat, double lng) {
		return ApplicationModules.getInstance().getWeatherData(app, lat, lng);
	}

	private static String celsius(double fahrenheit) {
		// Fahrenheit to rounded Celsius: 68 gives 20, and 50 gives 10.
		return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
	}

	private String text(int id, int viewId) {
		return ((TextView) host.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	private AdapterView<?> list(int id, int listId) {
		return (AdapterView<?>) host.getViewFor(id).findViewById(listId);
	}

	private static String row(AdapterView<?> list, int position, int viewId) {
		// Builds a fresh row with no view to reuse, so each call reflects the adapter's current
		// data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
	}
}
