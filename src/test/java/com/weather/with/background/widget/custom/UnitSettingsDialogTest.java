/*
 * Tests UnitSettingsDialog opened from the home drawer and from the radar drawer. The home test
 * records the wind and pressure figures shown on the open page, changes units in the dialog, and
 * checks the stored units, the converted figures, and a NotificationService restart. The radar
 * test backs out of the dialog and checks that nothing was stored. openUnitsDialog returns the
 * dialog's decor view, so its rows can be found by id.
 */
package com.weather.with.background.widget.custom;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.standin.StandInServer;
import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.activities.radar.RadarActivity;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.weather.with.background.widget.activities.SettingActivityTest.pickListItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitSettingsDialogTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View openUnitsDialog(FragmentActivity host, Fragment drawer) throws Exception {
		drawer.getView().findViewById(R.id.ll_unit_settings).performClick();
		Waits.run(700);
		// The dialog is only reachable after the 700 ms wait, once the fragment is added under
		// "dialog"; a shorter wait could return null here.
		return ((UnitSettingsDialog) host.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
	}

	@Test
	public void unitsChosenFromTheDrawerShowAtOnceOnTheOpenHomePage() throws Exception {
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		try {
			AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
			// Celsius and the ongoing notification are set up front so the page starts in default
			// units and a units change has a notification to restart.
			PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
			PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
			MainActivity main = AppFixture.startHome().get();
			final View page = AppFixture.shownPage(main).getView();
			// Waits up to 5 s for the forecast to fill the pressure field. The result is not
			// asserted; a timeout shows up in the parsing below.
			Waits.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return text(page, R.id.tvPressure).length() > 0;
				}
			}, 5000);
			assertEquals("km/h", text(page, R.id.tvSpeed));
			long kmh = Long.parseLong(text(page, R.id.tvWindSpeed).trim());
			// The pressure text is "<number> <unit>"; split(" ")[0] takes the number, read in mbar
			// before the change.
			long mbar = Long.parseLong(text(page, R.id.tvPressure).split(" ")[0]);
			while (shadowOf(app).getNextStartedService() != null) ;

			Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
			View dialog = openUnitsDialog(main, drawer);
			dialog.findViewById(R.id.rl_distance_format).performClick();
			// Row 2 of the distance list stores wind as "Ms", and row 0 of the pressure list is
			// mmHg.
			pickListItem(2);
			dialog.findViewById(R.id.rl_pressure_format).performClick();
			pickListItem(0);
			dialog.findViewById(R.id.btn_done).performClick();
			Waits.run(100);

			assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
			assertEquals("Ms", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
			assertEquals("mmHg", SharedPreference.getString(app, "PRESSURE_UNIT", ""));
			assertEquals("m/s", text(page, R.id.tvSpeed));
			// km/h divided by 3.6 gives m/s, within 1; for example, 18 km/h shows as 5 m/s.
			assertEquals(Math.round(kmh / 3.6), Long.parseLong(text(page, R.id.tvWindSpeed).trim()), 1);
			assertEquals("mmHg", text(page, R.id.tvPressure).split(" ")[1]);
			// One mbar is about 0.75 mmHg, within 1; for example, 1013 mbar is about 760 mmHg.
			assertEquals(mbar * 0.75, Long.parseLong(text(page, R.id.tvPressure).split(" ")[0]), 1);
			boolean rearmed = false;
			// Empties the started-service queue and remembers whether any entry targeted
			// NotificationService.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				rearmed |= started.getComponent().getClassName().equals(NotificationService.class.getName());
			}
			assertTrue("the ongoing notification is re-armed for the new units", rearmed);

			// The drawer's own temperature toggle is expected to switch the open page to F at
			// once.
			drawer.getView().findViewById(R.id.tgTemperature).performClick();
			assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
			assertEquals("F", text(page, R.id.tvTypeTemperature));
		} finally {
			server.stop();
		}
	}

	@Test
	public void unitsPickedFromTheRadarDrawerAreNotStoredWithoutDone() throws Exception {
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
		// Built with no extras, using the single saved place.
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
		View dialog = openUnitsDialog(radar, radar.getSupportFragmentManager().findFragmentByTag("TAG_NAVIGATION_MENU"));
		dialog.findViewById(R.id.rl_pressure_format).performClick();
		pickListItem(1);
		assertEquals("hPa", text(dialog, R.id.tv_pressure_format));
		UnitSettingsDialog shown = (UnitSettingsDialog) radar.getSupportFragmentManager().findFragmentByTag("dialog");
		// Back closes the dialog without Done. The dialog showed hPa, yet PRESSURE_UNIT stays
		// unset, so the "none" default comes back.
		shown.getDialog().onBackPressed();
		Waits.run(100);

		assertFalse(shown.isAdded());
		assertEquals("none", SharedPreference.getString(app, "PRESSURE_UNIT", "none"));
	}
}
