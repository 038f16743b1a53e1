/*
 * Drives the lock-screen feature end to end under Robolectric. It covers MainActivity's lock icon
 * and the overlay-permission request, and the ServiceLockScreen keeper, whose receiver starts
 * LockScreen when the screen turns on. It also covers the lock window's contents in both units,
 * the unlock swipe, the settings dialog, the camera button and the suppression of the lock during
 * calls. setUp starts a server and saves two places with Hanoi first, and the lock must show the
 * first. started and stopped consume Robolectric's queues of started and stopped service intents
 * up to the first match, so the order of those calls within a test matters. screenOn triggers the
 * lock, creates it by hand and waits for its weather.
 */
package com.weather.with.background.widget.service;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weather.standin.StandInServer;
import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.network.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(app.getString(R.string.server_url));
		// Two places are saved so that the lock screen's choice of the first one can be checked.
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85), AppFixture.place("Paris, France", 48.85, 2.35));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void homeLockIconStartsTheKeeperAndTurningItOffStopsIt() throws Exception {
		// With overlay permission already granted, the icon turns the lock on directly instead of
		// asking for permission.
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = AppFixture.startHome().get();
		main.findViewById(R.id.ll_lock_home).performClick();
		assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
		assertTrue(started(ServiceLockScreen.class));
		stopped(ServiceLockScreen.class); // passes the stop MainActivity.onCreate made while the lock was off

		main.findViewById(R.id.ll_lock_home).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's button posted before the preference and the stopped service
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
		assertTrue(stopped(ServiceLockScreen.class));
	}

	@Test
	public void withoutOverlayPermissionTheIconAsksForItAndARefusalLeavesTheLockOff() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity main = AppFixture.startHome().get();
		main.findViewById(R.id.ll_lock_home).performClick();
		// Without the permission, the icon opens the system overlay-permission settings instead of
		// turning the lock on.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());

		// A cancelled result stands for the user refusing, so the preference must stay false and
		// no keeper may start.
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
		// A false result means the started-service queue was drained without finding
		// ServiceLockScreen.
		assertFalse(started(ServiceLockScreen.class));
	}

	@Test
	public void screenOnShowsTheFirstPlaceInCelsiusThenFahrenheitAndTheBarUnlocks() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// The lock is turned on before the keeper is created, so its screen-on handling shows the
		// lock.
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		// The keeper is only created, not started, and is destroyed at the end of the test so that
		// its receiver does not carry over.
		ServiceController<ServiceLockScreen> keeper = Robolectric.buildService(ServiceLockScreen.class).create();

		View lock = screenOn();
		// Read after screenOn has filled the lock, so this is the forecast the lock displays.
		WeatherEntity hanoi = ApplicationModules.getInstance().getWeatherData(app, 21.03, 105.85);
		assertEquals("Hanoi, Vietnam", text(lock, R.id.tv_address_lock));
		assertEquals("c", text(lock, R.id.tv_type_temperate_lock));
		// The regex drops one leading zero before a digit: "07" becomes "7", while "0" and "10"
		// stay as they are.
		assertEquals(celsius(hanoi.getCurrently().getTemperature()), text(lock, R.id.tv_temperature_lock).replaceFirst("^0(?=\\d)", ""));
		assertEquals(celsius(hanoi.getCurrently().getDewPoint()), text(lock, R.id.tvDewPoint));
		// row binds position 0, so these checks compare the first hourly entry and the first daily
		// entry.
		assertEquals(celsius(hanoi.getHourly().getData().get(0).getTemperature()), row(lock, R.id.rv_hour_weather, R.id.tvTemperature));
		assertEquals(celsius(hanoi.getDaily().getData().get(0).getTemperatureMax()), row(lock, R.id.rv_day_lock_details, R.id.tvMaxTemperature).replaceFirst("^0(?=\\d)", ""));

		View bar = lock.findViewById(R.id.iv_unlock);
		long t = SystemClock.uptimeMillis();
		// Arguments are downTime, eventTime, action, x, y and metaState; the swipe starts at x = 2
		// on the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 5, 0));
		// Moves every 20 px from 10 to past the right edge: for a width of 100, the moves are at
		// 10, 30, 50, 70, 90 and 110 and the release at 120, so the drag covers the whole bar.
		for (int x = 10; x <= bar.getWidth() + 20; x += 20) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 5, 0));
		}
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 999, MotionEvent.ACTION_UP, bar.getWidth() + 20, 5, 0));
		// The completed swipe must remove every window that was added, not only the lock itself.
		assertTrue("the lock and its overlay windows are gone", windows().isEmpty());

		// The unit preference is stored as the string "true"; the next screen-on must show "f" and
		// the raw rounded Fahrenheit values.
		PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
		lock = screenOn();
		assertEquals("f", text(lock, R.id.tv_type_temperate_lock));
		// Math.round of a double gives a long, so the expected text has no decimal part.
		assertEquals(String.valueOf(Math.round(hanoi.getCurrently().getTemperature())), text(lock, R.id.tv_temperature_lock));
		assertEquals(String.valueOf(Math.round(hanoi.getCurrently().getDewPoint())), text(lock, R.id.tvDewPoint));
		assertEquals(String.valueOf(Math.round(hanoi.getHourly().getData().get(0).getTemperature())), row(lock, R.id.rv_hour_weather, R.id.tvTemperature));
		assertEquals(String.valueOf(Math.round(hanoi.getDaily().getData().get(0).getTemperatureMax())), row(lock, R.id.rv_day_lock_details, R.id.tvMaxTemperature));
		keeper.destroy();
	}

	@Test
	public void doneWithTheLockTurnedOffInItsSettingsUnlocksAndTheCameraOpensTheApp() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		ServiceController<ServiceLockScreen> keeper = Robolectric.buildService(ServiceLockScreen.class).create();
		View lock = screenOn();
		lock.findViewById(R.id.iv_setting_lock).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		// Switching the lock off in its own settings must clear the preference and stop the keeper
		// at once, before Done is pressed.
		settings.findViewById(R.id.tg_lock_screen_menu).performClick();
		assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
		assertTrue(stopped(ServiceLockScreen.class));
		// Done then closes the dialog and removes the lock window.
		settings.findViewById(R.id.tvDoneLock).performClick();
		assertFalse(windows().contains(lock));

		// Turned back on so that the next screen-on shows the lock again.
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		lock = screenOn();
		BaseApplication.onActivityPaused(); // no screen of the app is shown behind the lock
		lock.findViewById(R.id.iv_camera_lock).performClick();
		// The camera button must start MainActivity and dismiss the lock.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(windows().contains(lock));
		keeper.destroy();
	}

	@Test
	public void screenOnDuringACallOrWithTheSettingOffShowsNoLockAndTheSettingOffStopsTheKeeper() {
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		// Granted so that reading the call state is permitted.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call must keep the lock from showing on screen-on.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		ServiceController<ServiceLockScreen> keeper = Robolectric.buildService(ServiceLockScreen.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(started(LockScreen.class));
		// During the call, the screen-on produces a LockScreen stop instead of a start.
		assertTrue(stopped(LockScreen.class));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// With the call over and the setting off, screen-on must show nothing and stop the keeper
		// itself.
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(started(LockScreen.class));
		assertTrue(stopped(ServiceLockScreen.class));
		keeper.destroy();
	}

	// ---- helpers ----

	/** Turns the screen off and on, runs the LockScreen the keeper's receiver started and returns its window once filled. */
	private View screenOn() throws Exception {
		// Screen-off is sent first, so every call is a full off/on cycle even when the lock was
		// dismissed in between.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records startService, so the check reads the recorded start, and the
		// next line creates the service by hand.
		assertTrue(started(LockScreen.class));
		Robolectric.buildService(LockScreen.class).create();
		// The newest window is the lock that was just created.
		final View lock = windows().get(windows().size() - 1);
		// Waits up to 5000 ms for the temperature text, which is only set once the forecast has
		// been loaded into the lock.
		assertTrue(Waits.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !text(lock, R.id.tv_temperature_lock).isEmpty();
			}
		}, 5000));
		return lock;
	}

	private boolean started(Class<?> service) {
		Intent intent;
		// Each call removes intents from the queue, so non-matching intents before the match are
		// discarded, and a false result leaves the queue empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) return true;
		}
		return false;
	}

	private boolean stopped(Class<?> service) {
		Intent intent;
		// Consumes the stopped-service queue in the same way as started.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) return true;
		}
		return false;
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/**
	 * Rounds the Celsius value the way the lock shows it: 75 °F gives 23.89, which becomes "24".
	 */
	private static String celsius(double fahrenheit) {
		return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String row(View root, int listId, int id) {
		RecyclerView list = (RecyclerView) root.findViewById(listId);
		// Creates and binds a fresh holder for position 0 with view type 0, instead of relying on
		// laid-out children, which the list may not have yet.
		RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
		list.getAdapter().bindViewHolder(holder, 0);
		return text(holder.itemView, id);
	}
}
