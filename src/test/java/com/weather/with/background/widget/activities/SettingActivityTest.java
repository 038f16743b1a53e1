/*
 * Covers SettingActivity's first-run screen. Each choice is tapped, Done is pressed, and the
 * stored preferences, the scheduled alarms and the forward to MainActivity are checked. A later
 * launch carrying a widget location must skip the screen and go straight home. pickListItem is
 * shared with other test classes for picking rows in material-dialogs lists. The second test gives
 * the server a one-row place table so the launch-time lookup should preselect Fahrenheit.
 */
package com.weather.with.background.widget.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.weather.standin.Places;
import com.weather.standin.StandInServer;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.service.AlarmServiceTest;
import com.weather.with.background.widget.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts from the package's launch intent, which carries ACTION_MAIN and CATEGORY_LAUNCHER,
	 * and merges in the given extras. getLaunchIntentForPackage returns null if no launcher entry
	 * exists, which would fail here.
	 */
	private SettingActivity launch(Intent extras) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
		return Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
	}

	private static boolean checked(SettingActivity settings, int id) {
		return ((ToggleButton) settings.findViewById(id)).isChecked();
	}

	/** Picks a row of the material-dialogs list the app shows last. */
	public static void pickListItem(int position) throws Exception {
		// The first wait lets the dialog open; measuring and laying out at 480x800 makes its rows
		// exist. The last wait lets the click's effects run before the caller asserts.
		Waits.run(100);
		android.support.v7.widget.RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(position).performClick();
		Waits.run(100);
	}

	@Test
	public void firstRunStoresEveryChoiceForItsReadersAndLaterLaunchesForwardToHome() throws Exception {
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		try {
			SettingActivity settings = launch(new Intent());
			// Gives the launch-time lookup a second of looper time to settle the default toggles.
			Waits.run(1000);
			assertFalse("Hanoi is no Fahrenheit country", checked(settings, R.id.tgTemperature_setting));
			settings.findViewById(R.id.tgTemperature_setting).performClick();
			settings.findViewById(R.id.tgNotifi_settings).performClick();
			settings.findViewById(R.id.tg_notifi_second_settings).performClick();
			settings.findViewById(R.id.rl_wind_speed_format).performClick();
			// Row 2 of the wind-speed list is expected to show as "m/s" and to be stored as "Ms".
			pickListItem(2);
			assertEquals("m/s", ((TextView) settings.findViewById(R.id.tv_wind_speed_format)).getText().toString());
			// The 12-hour toggle is left at its default, and that default is what Done must store.
			boolean twelveHours = checked(settings, R.id.tg_format_time_setting);

			settings.findViewById(R.id.tvDone).performClick();
			assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
			assertTrue(settings.isFinishing());
			assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
			assertEquals(String.valueOf(twelveHours), PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
			assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
			assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
			assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
			assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
			assertEquals("Ms", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
			AlarmServiceTest.assertDailyAlarms(app);
			// Keeps the repeat interval of the alarm aimed at NotificationService; the last match
			// wins, and 0 stays if none is found. 30 * 60 * 1000 is 1,800,000 ms.
			long ongoingInterval = 0;
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
				if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NotificationService.class.getName())) {
					ongoingInterval = alarm.interval;
				}
			}
			assertEquals("the ongoing notification runs every half hour", 30 * 60 * 1000, ongoingInterval);

			// Preferences written by the first run persist within this test, so this launch counts
			// as a later one and forwards the widget's coordinates home.
			Intent fromWidget = new Intent().putExtra("KEY_LOCATION_WIDGET", "21.03,105.85");
			SettingActivity again = launch(fromWidget);
			Intent home = shadowOf(again).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
			assertEquals("21.03,105.85", home.getStringExtra("KEY_LOCATION_WIDGET"));
			assertTrue(home.getBooleanExtra("KEY_HAS_WIDGET", false));
			assertTrue(again.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anIpLookupInAFahrenheitCountryPreselectsFahrenheit() throws Exception {
		String table = "Chicago\tIllinois\tUnited States\tUS\t41.88\t-87.63\tAmerica/Chicago\t127.0.0.0/8\n";
		// The port is read from server_url so the app reaches this server with its usual address.
		StandInServer server = StandInServer.start(URI.create(app.getString(R.string.server_url)).getPort(), Places.parse(table));
		try {
			final SettingActivity settings = launch(new Intent());
			// Wrapped in assertTrue so a toggle still unchecked after 3 s fails the test.
			assertTrue(Waits.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return checked(settings, R.id.tgTemperature_setting);
				}
			}, 3000));
			settings.findViewById(R.id.tvDone).performClick();
			assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
		} finally {
			server.stop();
		}
	}
}
