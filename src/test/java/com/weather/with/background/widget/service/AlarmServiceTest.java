/*
 * Tests the daily forecast alarm. AlarmService, run for a given HOUR_OF_DAY extra, must post
 * notification 1100 with the saved place's forecast only in that hour and only once. Turning daily
 * notifications on from the LockScreen settings dialog must schedule three repeating AlarmService
 * alarms. The clock is moved with SystemClock, which the @Config-instrumented packages read.
 * AppFixture saves the place, and the expected temperature is read back from ApplicationModules.
 * assertDailyAlarms is public and static, so other tests can check the same schedule.
 */
package com.weather.with.background.widget.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.weather.standin.StandInServer;
import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.database.ApplicationModules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The service and the stand-in utility library read the clock that SystemClock sets. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.weather.with.background.widget.service", "com.utility"})
public class AlarmServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/** Asserts the three daily alarms 111/112/113 run AlarmService at 06, 12 and 18 h with that hour as extra. */
	public static void assertDailyAlarms(Context context) {
		// Indexed directly by request code so that codes 111 to 113 land in their own slots; an
		// AlarmService alarm with a code of 114 or more would overflow the array. Slots that are
		// never set stay 0, so a missing alarm fails its check with 0 instead of the expected
		// hour.
		int[] hours = new int[114];
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Alarms for other components are ignored, so other scheduled work does not affect the
			// check.
			if (!intent.getComponent().getClassName().equals(AlarmService.class.getName())) continue;
			Calendar trigger = Calendar.getInstance();
			trigger.setTimeInMillis(alarm.triggerAtTime);
			// The hour carried in the extra must match the trigger's hour; the default of −1 makes
			// a missing extra fail.
			assertEquals(trigger.get(Calendar.HOUR_OF_DAY), intent.getIntExtra("HOUR_OF_DAY", -1));
			// Each alarm must repeat once a day.
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			hours[shadowOf(alarm.operation).getRequestCode()] = trigger.get(Calendar.HOUR_OF_DAY);
		}
		assertEquals(6, hours[111]);
		assertEquals(12, hours[112]);
		assertEquals(18, hours[113]);
	}

	private Notification runAt(int hour) throws Exception {
		// Clears earlier notifications, so that one left from a previous run cannot satisfy the
		// wait below.
		manager.cancelAll();
		// Runs the service as its alarm would, with flags 0 and startId 1.
		Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", hour)).create().startCommand(0, 1);
		Waits.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notifications.getNotification(1100) != null;
			}
		}, 3000);
		// Reads the notification again after the wait, because the result of Waits.until is
		// ignored; null means nothing was posted within 3000 ms.
		return notifications.getNotification(1100);
	}

	@Test
	public void atItsHourTheAlarmPostsThePlaceForecastOnceAndAtAnotherHourNothing() throws Exception {
		Calendar sixOhTwo = Calendar.getInstance();
		sixOhTwo.add(Calendar.DAY_OF_MONTH, 1);
		sixOhTwo.set(Calendar.HOUR_OF_DAY, 6);
		sixOhTwo.set(Calendar.MINUTE, 2);
		// Sets the clock to 06:02 on the next calendar day, which places it inside the hour of the
		// 6 h alarm.
		SystemClock.setCurrentTimeMillis(sixOhTwo.getTimeInMillis());
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		try {
			AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
			// The 12 h alarm run at 06:02 must post nothing.
			assertNull("12 h alarm at 06:02", runAt(12));
			Notification posted = runAt(6);
			// The cached temperature is treated as Fahrenheit and converted below: for example, 86
			// gives (86 − 32) × 5 / 9 = 30, so the text must begin with "30°C (".
			double fahrenheit = ApplicationModules.getInstance().getWeatherData(app, 21.03, 105.85).getCurrently().getTemperature();
			assertEquals("Hanoi, Vietnam", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// The look-behind split cuts after every "(", and element 0 keeps the text up to and
			// including the first one, so the summary that follows is not compared.
			assertEquals(Math.round((fahrenheit - 32) * 5 / 9) + "°C (", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("(?<=\\()")[0]);
			// A second run within the same hour must not post again.
			assertNull("second run in the same hour", runAt(6));
		} finally {
			server.stop();
		}
	}

	@Test
	public void dailyNotificationsTurnedOnFromTheLockScreenAlarmAtTheirHours() throws Exception {
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
		// Overlay drawing is allowed so that LockScreen can add its window.
		ShadowSettings.setCanDrawOverlays(true);
		LockScreen lock = Robolectric.buildService(LockScreen.class).create().get();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(lock.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The window added last belongs to the LockScreen just created, and its settings icon
		// opens the dialog read below.
		windows.get(windows.size() - 1).findViewById(R.id.iv_setting_lock).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		// This toggle turns daily notifications on, and that must schedule the three alarms
		// checked next.
		settings.findViewById(R.id.tg_notifi_screen_menu).performClick();
		assertDailyAlarms(app);
	}
}
