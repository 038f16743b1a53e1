/*
 * Checks the lock-screen, daily-alarm and ongoing-notification toggles in the drawers of
 * MainActivity and RadarActivity. Both drawers must show stored state without acting on it, and
 * must store and act on real taps. dailyAlarms counts scheduled alarms whose PendingIntent targets
 * AlarmService, so drawing the drawers can be told apart from toggling them. The second test
 * pauses the radar, changes the lock setting behind it, and resumes to see the toggle follow
 * quietly and then still answer the next tap.
 */
package com.weather.with.background.widget.fragments;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.radar.RadarActivity;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTogglesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static boolean checked(View drawer, int id) {
		return ((ToggleButton) drawer.findViewById(id)).isChecked();
	}

	/**
	 * Reads each scheduled alarm's saved intent and counts those whose component is AlarmService.
	 */
	private int dailyAlarms() {
		int count = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmService.class.getName())) count++;
		}
		return count;
	}

	@Test
	public void bothDrawersShowTheStoredStateWithoutReplayingItAndStoreATap() {
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
		// All three settings start on, so both drawers should draw their toggles checked.
		PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View mainDrawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
		View radarDrawer = radar.getSupportFragmentManager().findFragmentByTag("TAG_NAVIGATION_MENU").getView();
		for (View drawer : new View[]{mainDrawer, radarDrawer}) {
			assertTrue(checked(drawer, R.id.tg_lock_screen));
			assertTrue(checked(drawer, R.id.tg_alarm));
			assertTrue(checked(drawer, R.id.tg_notifi_ongoing));
		}
		// Zero alarms proves that showing a checked toggle did not run its turn-on logic.
		assertEquals("showing the stored state schedules nothing", 0, dailyAlarms());

		mainDrawer.findViewById(R.id.tg_alarm).performClick();
		assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
		// Turning the daily alarm off and on again is expected to store "true" and schedule 3
		// AlarmService alarms.
		mainDrawer.findViewById(R.id.tg_alarm).performClick();
		assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
		assertEquals(3, dailyAlarms());
		radarDrawer.findViewById(R.id.tg_notifi_ongoing).performClick();
		assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));

		// An unlock notice that changes nothing must not swallow the next tap on the lock toggle.
		radar.sendBroadcast(new Intent("com.weather.with.background.widget.weather.unlock"));
		shadowOf(Looper.getMainLooper()).idle();
		// A new latest dialog after the tap is the sign the tap was handled rather than swallowed.
		Dialog before = ShadowDialog.getLatestDialog();
		radarDrawer.findViewById(R.id.tg_lock_screen).performClick();
		assertTrue("the turn-off confirmation shows", ShadowDialog.getLatestDialog() != before);
	}

	@Test
	public void radarDrawerShowsALockSettingChangedElsewhereOnResumeWithoutActingOnIt() {
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class).setup();
		View radarDrawer = radar.get().getSupportFragmentManager().findFragmentByTag("TAG_NAVIGATION_MENU").getView();
		radar.pause();
		// Changed while paused, as another screen would do it; on resume the toggle must follow
		// without a confirmation dialog.
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
		Dialog before = ShadowDialog.getLatestDialog();
		radar.resume();
		assertFalse(checked(radarDrawer, R.id.tg_lock_screen));
		assertTrue("no turn-off confirmation", ShadowDialog.getLatestDialog() == before);

		// a resume that changes nothing leaves the next tap to the user
		radar.pause().resume();
		// Overlay permission is granted before the tap, and the tap is then expected to store the
		// lock setting as on.
		ShadowSettings.setCanDrawOverlays(true);
		radarDrawer.findViewById(R.id.tg_lock_screen).performClick();
		assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
	}
}
