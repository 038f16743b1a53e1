/*
 * Checks that one fragment registered through WeatherGlobals.ForecastLoader receives the setting
 * notifications sent through ForecastLoader, CurrentWeatherLoader, FormatHelper, ForecastEvents
 * and AlertEvents, so registration must be shared across those nested classes. The fragment
 * records each callback as a label. Comparing the exact list checks both the order and that
 * nothing is delivered twice. A second phase checks that destroying the host activity ends
 * delivery.
 */
package com.weather.with.background.widget.weather;

import com.weather.with.background.widget.activities.BaseActivity;

import com.weather.with.background.widget.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherGlobalsTest {

	/**
	 * Each callback is labelled by the setting that triggers it in this test, so onTick, onResume2
	 * and onFlush stand for wind, pressure and precipitation.
	 */
	public static class RecordingFragment extends BaseFragment {
		final List<String> calls = new ArrayList<>();

		@Override public void onTemperatureUnitChanged() { calls.add("temperature"); }
		@Override public void onTick() { calls.add("wind"); }
		@Override public void onTimeFormatChanged() { calls.add("time format"); }
		@Override public void onDateFormatChanged() { calls.add("date format"); }
		@Override public void onMinuteTick() { calls.add("minute"); }
		@Override public void onResume2() { calls.add("pressure"); }
		@Override public void onFlush() { calls.add("precipitation"); }
		@Override public void onSettingsChanged() { calls.add("settings"); }
	}

	@Test
	public void eachSettingReachesARegisteredFragmentOnceUntilItIsDestroyed() {
		ActivityController<BaseActivity> host = Robolectric.buildActivity(BaseActivity.class).setup();
		RecordingFragment fragment = new RecordingFragment();
		// commitNow attaches the fragment synchronously, so it belongs to the live activity before
		// it registers, and destroying that activity below destroys it too.
		host.get().getSupportFragmentManager().beginTransaction().add(fragment, "recording").commitNow();
		WeatherGlobals.ForecastLoader.register(fragment);

		WeatherGlobals.ForecastLoader.notifyTemperatureUnitChanged();
		WeatherGlobals.CurrentWeatherLoader.notifyWindSpeedUnitChanged();
		WeatherGlobals.FormatHelper.notifyTimeFormatChanged();
		WeatherGlobals.FormatHelper.notifyDateFormatChanged();
		WeatherGlobals.FormatHelper.onTimeTick();
		WeatherGlobals.ForecastEvents.notifyPressureUnitChanged();
		WeatherGlobals.AlertEvents.notifyPrecipitationUnitChanged();
		// Each specific callback must be followed at once by onSettingsChanged, one pair per
		// notification, in the order sent.
		assertEquals(Arrays.asList("temperature", "settings", "wind", "settings", "time format", "settings",
				"date format", "settings", "minute", "settings", "pressure", "settings", "precipitation", "settings"),
				fragment.calls);

		host.destroy();
		// Cleared so that only calls made after the destroy count; load and reset must then reach
		// the fragment not at all.
		fragment.calls.clear();
		WeatherGlobals.ForecastLoader.load();
		WeatherGlobals.FormatHelper.reset();
		assertEquals(0, fragment.calls.size());
	}
}
